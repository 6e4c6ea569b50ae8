/*
 * Rejects an executor by posting DecideBody(false) to that user's admin endpoint, then hands the
 * queue and error state to adminQueuePageLoad. It follows the same steps as payment confirmation:
 * the same header rule, the same IO dispatch and the same mapping of failures into
 * ApiCallException. A single outer catch likewise turns any throwable into text via adminText.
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

suspend fun rejectExecutor(
    model: AppModel,
    executor: AdminExecutor,
    scope: CoroutineScope,
    queue: MutableState<AdminQueue?>,
    error: MutableState<String?>,
) {
    try {
        val api = model.api()
        val path = "/admin/executors/${executor.userId}"
        // The false in DecideBody is what makes this a rejection; the path carries only userId and
        // no action segment.
        val body = api.json.encodeToString(DecideBody.serializer(), DecideBody(false))
        withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(api.base() + path)
                if (!api.token.isNullOrBlank()) {
                    builder.header("Authorization", "Bearer ${api.token}")
                }
                builder.post(body.toRequestBody(api.media))
                api.http.newCall(builder.build()).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        // Prefer the server's error message, fall back to the status code
                        val message = runCatching {
                            api.json.decodeFromString(ErrorBody.serializer(), text).error
                        }.getOrNull()
                        // For example, a 404 whose body does not decode as ErrorBody yields the
                        // message "Ошибка 404" with code 404.
                        throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                    }
                    api.json.decodeFromString(OkDto.serializer(), text)
                }
            } catch (e: ApiCallException) {
                // Rethrown as is, so its server message and status code reach the outer catch
                // untouched.
                throw e
            } catch (e: IOException) {
                throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
            }
        }
        adminQueuePageLoad(scope, model, queue, error)
    } catch (e: Throwable) {
        adminQueuePageSetError(error, e.adminText(model))
    }
}
