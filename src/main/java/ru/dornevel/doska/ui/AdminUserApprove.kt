/*
 * Sends an approval decision for one executor to the admin endpoint and, once the reply decodes,
 * calls adminUserPageLoad with the same scope and state holders. The request is built and executed
 * on the IO dispatcher. A failed status or a lost connection turns into ApiCallException there.
 * The outer handler turns anything thrown into text in error, so the reload runs only after a
 * successful POST.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.AdminUserDetail
import ru.dornevel.doska.data.AdminUserRow
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.DecideBody
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto
import java.io.IOException

/**
 * Одобрить исполнителя. Для несовершеннолетних вторым полем уходит отметка
 * о согласии родителя, для взрослых — true. Потом перечитывает профиль.
 */
internal suspend fun approveAdminUser(
    model: AppModel, user: AdminUserRow, parentConsent: MutableState<Boolean>,
    scope: CoroutineScope, userId: String,
    detail: MutableState<AdminUserDetail?>, error: MutableState<String?>,
) {
    try {
        val api = model.api()
        val path = "/admin/executors/${user.id}"
        // Adults always send true as the second field. A minor with the consent box unchecked
        // sends false, and with it checked sends true.
        val body = DecideBody(true, !user.isMinor || parentConsent.value)
        val json = api.json
        val bodyJson = json.encodeToString(DecideBody.serializer(), body)
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(api.base() + path)
                .apply {
                    val t = api.token
                    // The header is added only when the token is non-null and not blank, so an
                    // anonymous call goes out without Authorization.
                    if (!t.isNullOrBlank()) header("Authorization", "Bearer ${api.token}")
                }
                .post(bodyJson.toRequestBody(api.media)).build()
            try {
                api.http.newCall(req).execute().use { r ->
                    val text = r.body?.string().orEmpty()
                    if (!r.isSuccessful) {
                        val msg = runCatching { json.decodeFromString(ErrorBody.serializer(), text).error }
                            .getOrNull()
                        throw ApiCallException(msg ?: "Ошибка ${r.code}", r.code)
                    }
                    // The decoded OkDto is discarded. A body that is not valid OkDto throws a
                    // serialization error outside both inner catches and skips the reload.
                    json.decodeFromString(OkDto.serializer(), text)
                }
            } catch (e: ApiCallException) {
                // Passes the server's message and status code through unchanged instead of letting
                // the IOException branch replace them.
                throw e
            } catch (e: IOException) {
                // Code 0 marks a failure with no HTTP status at all.
                throw ApiCallException(
                    "Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0,
                )
            }
        }
        adminUserPageLoad(scope, model, userId, detail, error)
    } catch (e: Throwable) {
        // Every failure becomes text in error; nothing propagates to the caller.
        // Cancellation is no failure: adminText rethrows it.
        error.value = e.adminText(model)
    }
}
