/*
 * Sends an admin decision for one user's marketplace documents and then refreshes that user's row.
 * The JSON body always carries approve set to false and the trimmed note, and it is posted on the
 * IO dispatcher. Any HTTP or network failure becomes an ApiCallException whose message goes into
 * adminError, and the busy flag brackets the whole call.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.AdminMarketplaceRow
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.DecideBody
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto

internal suspend fun decideAdminMarketplaceUser(
    model: AppModel,
    userId: String,
    note: String,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    row: MutableState<AdminMarketplaceRow?>,
    adminError: MutableState<String?>,
) {
    // This is set before try so that the finally block below clears it on every exit path.
    busy.value = true
    try {
        val api = model.api()
        val path = "/admin/marketplace-docs/$userId"
        val payload = api.json.encodeToString(DecideBody(approve = false, note = note.trim()))
        withContext(Dispatchers.IO) {
            // Network failures surface as a user-facing message.
            try {
                val b = Request.Builder().url(api.base() + path)
                if (!api.token.isNullOrBlank()) {
                    b.header("Authorization", "Bearer ${api.token}")
                }
                b.post(payload.toRequestBody(api.media))
                val resp = api.http.newCall(b.build()).execute()
                resp.use {
                    val text = it.body?.string().orEmpty()
                    if (!it.isSuccessful) {
                        // If the error body is not ErrorBody JSON, the message falls back to the
                        // status code, so a 502 gives "Ошибка 502".
                        val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull()
                        throw ApiCallException(msg ?: "Ошибка ${it.code}", it.code)
                    }
                    api.json.decodeFromString<OkDto>(text)
                }
            } catch (e: ApiCallException) {
                throw e
            } catch (e: IOException) {
                // Code 0 marks a failure where no HTTP response arrived.
                throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
            }
        }
        // This runs only after a successful post. It launches in scope and returns at once, so
        // busy is cleared before the reload finishes.
        adminMarketplaceUserPageReload(scope, model, userId, row, adminError)
    } catch (e: ApiCallException) {
        adminError.value = e.message
    } finally {
        busy.value = false
    }
}
