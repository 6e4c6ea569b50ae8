/*
 * Rejects one admin payment request by POSTing an OkDto body to that request's reject path on the
 * IO dispatcher, then reloads the admin queue. A non-2xx reply becomes an ApiCallException
 * carrying the server's error text and status. A transport failure becomes one with code 0. Any
 * failure ends as adminText in the error state.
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
import ru.dornevel.doska.data.AdminPayment
import ru.dornevel.doska.data.AdminQueue
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto

private suspend fun rejectPayment(
    model: AppModel,
    payment: AdminPayment,
    scope: CoroutineScope,
    queue: MutableState<AdminQueue?>,
    error: MutableState<String?>,
) {
    try {
        val api = model.api()
        val path = "/admin/payments/${payment.requestId}/reject"
        // The body is encoded before switching threads, so a serialization failure lands in the
        // outer catch.
        val body = api.json.encodeToString(OkDto())
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(api.base() + path).apply {
                if (!api.token.isNullOrBlank()) header("Authorization", "Bearer ${api.token}")
                post(body.toRequestBody(api.media))
            }.build()
            try {
                api.http.newCall(request).execute().use {
                    val text = it.body?.string().orEmpty()
                    if (!it.isSuccessful) {
                        // If the body is not an ErrorBody, the status is used instead; for
                        // example, an HTML 502 page yields "Ошибка 502".
                        val message = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull() ?: "Ошибка ${it.code}"
                        throw ApiCallException(message, it.code)
                    }
                    // The decoded OkDto is discarded; this only checks that the reply parses.
                    api.json.decodeFromString<OkDto>(text)
                }
            } catch (e: ApiCallException) {
                // Server-reported errors pass through; only transport failures become the "unreachable" message.
                throw e
            } catch (e: IOException) {
                throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
            }
        }
        // Reached only after a successful reject; the reload runs as its own coroutine and is not
        // awaited.
        adminQueuePageLoad(scope, model, queue, error)
    } catch (e: Throwable) {
        // Catches everything, including failures from model.api() or the reload launch.
        error.value = e.adminText(model)
    }
}
