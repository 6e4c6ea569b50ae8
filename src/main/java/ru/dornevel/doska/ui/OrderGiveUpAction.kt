/*
 * Sends a give-up request for an order and then reloads it, following the same path as the done
 * action but with a different endpoint. busy is raised, and the POST is executed synchronously on
 * Dispatchers.IO. Non-success statuses and I/O errors become ApiCallException. A successful call
 * hands the scope, model, orderId and both states to reload. Any ApiCallException ends with its
 * message in error, and busy is reset in finally.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.OrderDetail

suspend fun orderGiveUpAction(
    model: AppModel,
    current: OrderDetail,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    orderId: String,
    order: MutableState<OrderDetail?>,
    error: MutableState<String?>,
    reload: (CoroutineScope, AppModel, String, MutableState<OrderDetail?>, MutableState<String?>) -> Unit,
) {
    // Raised before any work, and the finally block lowers it on every exit path.
    busy.value = true
    try {
        val api = model.api()
        // The server path uses current.id; the orderId parameter is used only for the reload.
        val path = "/orders/${current.id}/give-up"
        val body = api.json.encodeToString(OkDto.serializer(), OkDto(false))
        withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(api.base() + path)
                val token = api.token
                // A blank or null token means the POST is sent without an Authorization header.
                if (!token.isNullOrBlank()) {
                    builder.header("Authorization", "Bearer " + api.token)
                }
                builder.post(body.toRequestBody(api.media))
                api.http.newCall(builder.build()).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        // Prefer the server's error text, fall back to the status code.
                        val message = runCatching {
                            api.json.decodeFromString(ErrorBody.serializer(), text).error
                        }.getOrNull()
                        // When no error text can be decoded, a 500 response becomes "Ошибка 500"
                        // with code 500.
                        throw ApiCallException(message ?: "Ошибка " + response.code, response.code)
                    }
                    api.json.decodeFromString(OkDto.serializer(), text)
                }
            } catch (e: ApiCallException) {
                // Passed through before the IOException branch so that HTTP-status failures keep
                // their own message and code.
                throw e
            } catch (e: IOException) {
                // Network failures are reported as an unreachable service.
                throw ApiCallException(
                    "Служба не отвечает. Проверьте, что она запущена, а адрес верный.",
                    0,
                )
            }
        }
        // Runs on the caller's context after withContext returns, and only if the request
        // succeeded.
        reload(scope, model, orderId, order, error)
    } catch (e: ApiCallException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
