/*
 * Approves an executor application by posting a DecideBody to /admin/executors/{userId}, then
 * reloads the admin queue so the screen shows the decision. The request follows the same pattern
 * as getAdminOverview. Any throwable, including one from the reload, is turned into text in the
 * error state instead of propagating.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.AdminExecutor
import ru.dornevel.doska.data.AdminQueue
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.DecideBody
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto

/** Одобряет заявку и обновляет экран. Для несовершеннолетнего нужно согласие родителя. */
suspend fun decideAdminExecutor(
    model: AppModel,
    person: AdminExecutor,
    parentConsent: MutableState<Boolean>,
    scope: CoroutineScope,
    queue: MutableState<AdminQueue?>,
    error: MutableState<String?>,
) {
    try {
        val api = model.api()
        val path = "/admin/executors/${person.userId}"
        // Adults always send true. For a minor the flag follows the checkbox, so a minor with the
        // box unchecked sends false.
        val body = DecideBody(approve = true, parentConsentConfirmed = !person.isMinor || parentConsent.value)
        val json = api.json.encodeToString(DecideBody.serializer(), body)
        withContext(Dispatchers.IO) {
            try {
                val b = Request.Builder().url(api.base() + path)
                if (!api.token.isNullOrBlank()) b.header("Authorization", "Bearer ${api.token}")
                b.post(json.toRequestBody(api.media))
                api.http.newCall(b.build()).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        val msg = runCatching { api.json.decodeFromString(ErrorBody.serializer(), raw).error }.getOrNull()
                        throw ApiCallException(msg ?: "Ошибка ${resp.code}", resp.code)
                    }
                    // The OK reply is decoded but its value is discarded.
                    api.json.decodeFromString(OkDto.serializer(), raw)
                }
            } catch (e: IOException) {
                throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
            }
        }
        // The queue is reloaded only after a successful post, because any exception above skips
        // this line.
        adminQueuePageLoad(scope, model, queue, error)
    } catch (ex: Throwable) { error.value = ex.adminText(model) }
}
