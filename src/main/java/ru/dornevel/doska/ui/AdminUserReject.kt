/*
 * Sends a rejection decision for one user to the same admin executors endpoint used for approval,
 * then calls adminUserPageLoad to refresh the detail state. Network work runs on the IO
 * dispatcher. HTTP and connection failures become ApiCallException, and the outer handler shows
 * any thrown error in error. The reload follows the POST and is skipped whenever the POST or its
 * decoding fails.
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

/** Отклонить пользователя. */
internal suspend fun rejectAdminUser(
    model: AppModel, user: AdminUserRow, scope: CoroutineScope, userId: String,
    detail: MutableState<AdminUserDetail?>, error: MutableState<String?>,
) {
    try {
        val api = model.api()
        val path = "/admin/executors/${user.id}"
        // Only the first field is passed, so the second takes whatever default DecideBody
        // declares, unlike approval, which always sets it.
        val body = DecideBody(false)
        val json = api.json
        val bodyJson = json.encodeToString(DecideBody.serializer(), body)
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(api.base() + path)
                .apply {
                    val t = api.token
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
                    // The result is unused, but decoding still has to succeed before the reload
                    // runs.
                    json.decodeFromString(OkDto.serializer(), text)
                }
            } catch (e: ApiCallException) {
                throw e
            } catch (e: IOException) {
                // A timeout or refused connection ends here with code 0, distinguishable from any
                // real HTTP status.
                throw ApiCallException(
                    "Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0,
                )
            }
        }
        // The reload reuses the caller's scope and state, so success leaves detail refreshed and
        // error handled by that call.
        adminUserPageLoad(scope, model, userId, detail, error)
    } catch (e: Throwable) {
        // Any failure, including a decode error, is shown through error instead of thrown.
        // Cancellation is no failure: adminText rethrows it.
        error.value = e.adminText(model)
    }
}
