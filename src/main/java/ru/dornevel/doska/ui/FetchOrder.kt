/*
 * Loads one order card synchronously over OkHttp and turns every failure into ApiCallException.
 * The URL is the Api base address plus path, a bearer token is added only when the token is
 * non-blank, and the reply text is decoded as a nullable OrderDetail.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.serialization.builtins.nullable
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OrderDetail

/** Карточка заказа по пути; `null`, если сервис вернул null. */
internal fun fetchOrder(api: Api, path: String, method: String, body: String?): OrderDetail? {
    try {
        val builder = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer ${api.token}")
        }
        // Any method value other than exactly "POST" produces a GET, and a null POST body is sent
        // as an empty JSON object.
        if (method == "POST") {
            builder.post((body ?: "{}").toRequestBody(api.media))
        } else {
            builder.get()
        }
        return api.http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // Текст ошибки из ответа сервиса, если его удалось разобрать
                val message = runCatching {
                    api.json.decodeFromString(ErrorBody.serializer(), text).error
                }.getOrNull()
                // Falls back to the bare status, e.g. "Ошибка 404", when the error body is empty
                // or not an ErrorBody.
                throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
            }
            api.json.decodeFromString(OrderDetail.serializer().nullable, text)
        }
    } catch (e: ApiCallException) {
        // Rethrown as is, so the service's own message is never replaced by the generic one below.
        throw e
    } catch (e: IOException) {
        // Code 0 marks that no HTTP response arrived at all.
        throw ApiCallException(
            "Служба не отвечает. Проверьте, что она запущена, а адрес верный.",
            0
        )
    }
}
