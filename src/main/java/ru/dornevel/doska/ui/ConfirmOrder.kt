package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.OrderDetail

internal suspend fun confirmOrder(
    model: AppModel,
    current: OrderDetail,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    orderId: String,
    order: MutableState<OrderDetail?>,
    error: MutableState<String?>
) {
    // Set before the request. The finally block clears it on every exit, including exceptions that
    // are not ApiCallException.
    busy.value = true
    try {
        val api = model.api()
        val path = "/orders/${current.id}/confirm"
        val body = api.json.encodeToString(OkDto.serializer(), OkDto())
        // execute() blocks, so the call runs on the IO dispatcher and not the caller's thread.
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
                        // Текст ошибки из ответа сервиса, если его удалось разобрать
                        val message = runCatching {
                            api.json.decodeFromString(ErrorBody.serializer(), text).error
                        }.getOrNull()
                        // If the body is not an ErrorBody, the code is used instead, e.g. an HTML
                        // 500 page gives "Ошибка 500".
                        throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                    }
                    // The result is discarded. A body that is not an OkDto throws out of this
                    // function.
                    api.json.decodeFromString(OkDto.serializer(), text)
                }
            } catch (e: ApiCallException) {
                // Rethrown as is, so the IOException clause never replaces the service's message.
                throw e
            } catch (e: IOException) {
                // Code 0 marks a transport failure with no HTTP status.
                throw ApiCallException(
                    "Служба не отвечает. Проверьте, что она запущена, а адрес верный.",
                    0
                )
            }
        }
        // The order is reloaded only after the confirm succeeded.
        reload(scope, model, orderId, order, error)
    } catch (e: ApiCallException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
