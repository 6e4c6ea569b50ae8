/*
 * Sends a request to hide the given order and, if the server accepts it, navigates back with
 * onBack; if it fails, an error message goes into error. The request is a POST of an empty OkDto
 * that runs on Dispatchers.IO. The bearer token is attached only when the token is non-blank. busy
 * is set first and cleared in finally, so it resets on success and on failure. HTTP failures and
 * IOExceptions both become ApiCallException, which the outer catch turns into error text. Other
 * exceptions propagate.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.OrderDetail

/** Скрывает заказ и возвращается назад. */
internal suspend fun hideOrder(
    model: AppModel,
    current: OrderDetail,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        val api = model.api()
        val path = "/orders/${current.id}/hide"
        val body = api.json.encodeToString(OkDto.serializer(), OkDto())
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
                        // Server error text if the body parses as ErrorBody, else the HTTP code
                        val message = runCatching {
                            api.json.decodeFromString(ErrorBody.serializer(), text).error
                        }.getOrNull()
                        throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                    }
                    // The success body is decoded only to check it is an OkDto, and the value is
                    // discarded. If it does not parse, the exception escapes the outer catch
                    // instead of becoming error text.
                    api.json.decodeFromString(OkDto.serializer(), text)
                }
            } catch (e: ApiCallException) {
                // Rethrown unchanged so the server message and code reach the outer catch and are
                // not replaced by the generic network message below.
                throw e
            } catch (e: IOException) {
                // Code 0 marks a failure with no HTTP response, such as an unreachable host.
                throw ApiCallException(
                    "Служба не отвечает. Проверьте, что она запущена, а адрес верный.",
                    0,
                )
            }
        }
        // This is reached only after the request has succeeded.
        onBack()
    } catch (e: ApiCallException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
