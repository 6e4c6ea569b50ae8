/*
 * Sends the admin confirmation for one payment, then passes the queue and error state on to
 * adminQueuePageLoad. The request is built and run on Dispatchers.IO. A non-success reply becomes
 * an ApiCallException that carries the server's message or the status code, and a network
 * IOException becomes one with code 0. The reload runs only after the call returns normally. Every
 * failure is routed into error through adminQueuePageSetError instead.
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
import ru.dornevel.doska.data.AdminPayment
import ru.dornevel.doska.data.AdminQueue
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto

suspend fun confirmPayment(
    model: AppModel,
    payment: AdminPayment,
    scope: CoroutineScope,
    queue: MutableState<AdminQueue?>,
    error: MutableState<String?>,
) {
    try {
        val api = model.api()
        val path = "/admin/payments/${payment.requestId}/confirm"
        val body = api.json.encodeToString(OkDto.serializer(), OkDto())
        // execute() blocks the thread, so the call runs off the caller's dispatcher; the empty
        // OkDto body has already been encoded before the switch.
        withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(api.base() + path)
                // A null or blank token sends the request with no Authorization header at all.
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
                        throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                    }
                    // The success reply must still parse as OkDto; if it does not, the thrown
                    // error skips the reload below and lands in error.
                    api.json.decodeFromString(OkDto.serializer(), text)
                }
            } catch (e: ApiCallException) {
                throw e
            } catch (e: IOException) {
                throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
            }
        }
        adminQueuePageLoad(scope, model, queue, error)
    } catch (e: Throwable) {
        // Any exception thrown here, including by the reload call, ends as text in error instead
        // of propagating. Cancellation is no failure: adminText rethrows it.
        adminQueuePageSetError(error, e.adminText(model))
    }
}
