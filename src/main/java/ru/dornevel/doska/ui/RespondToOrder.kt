/*
 * Posts a response to the given order and opens the chat whose id the server returns. The request
 * is a POST of an empty OkDto that runs on Dispatchers.IO. The success body is decoded as IdDto,
 * and its id is passed to onChat. busy is raised before the call and always lowered in finally.
 * Non-2xx replies and IOExceptions become ApiCallException, whose message is stored in error.
 * Nothing else is caught.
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
import ru.dornevel.doska.data.IdDto
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.OrderDetail

/** Откликается на заказ и открывает чат по полученному id. */
internal suspend fun respondToOrder(
    model: AppModel,
    current: OrderDetail,
    onChat: (String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        val api = model.api()
        val path = "/orders/${current.id}/respond"
        val body = api.json.encodeToString(OkDto.serializer(), OkDto())
        val result = withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(api.base() + path)
                if (!api.token.isNullOrBlank()) {
                    builder.header("Authorization", "Bearer ${api.token}")
                }
                builder.post(body.toRequestBody(api.media))
                // use closes the response after the body has been read, including when an
                // exception is thrown inside the block.
                api.http.newCall(builder.build()).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        // Server error text if the body parses as ErrorBody, else the HTTP code
                        val message = runCatching {
                            api.json.decodeFromString(ErrorBody.serializer(), text).error
                        }.getOrNull()
                        throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                    }
                    // The decoded IdDto is the value of withContext. A body without a valid id
                    // throws an exception that escapes the outer catch.
                    api.json.decodeFromString(IdDto.serializer(), text)
                }
            } catch (e: ApiCallException) {
                // Kept as is so that the HTTP-level message is not replaced by the generic one in
                // the IOException branch.
                throw e
            } catch (e: IOException) {
                throw ApiCallException(
                    "Служба не отвечает. Проверьте, что она запущена, а адрес верный.",
                    0,
                )
            }
        }
        // Runs only when the server returned a parseable id.
        onChat(result.id)
    } catch (e: ApiCallException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
