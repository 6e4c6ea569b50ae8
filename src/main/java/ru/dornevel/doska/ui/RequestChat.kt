/*
 * Sends one request to the service on the IO dispatcher and decodes the reply as a chat, turning
 * HTTP errors and I/O failures into ApiCallException.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.ErrorBody

/** Запрос к службе, в ответ на который приходит чат. */
suspend fun Api.requestChat(path: String, method: String, body: String?): ChatDto? =
    withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(base() + path).apply {
                if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
                // Any method other than POST becomes a GET and its body is dropped; a POST with a
                // null body sends {}.
                if (method == "POST") post((body ?: "{}").toRequestBody(media)) else get()
            }.build()
            http.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Falls back to a status message such as Ошибка 404 when the error body does
                    // not decode or holds no error text.
                    val msg = runCatching { json.decodeFromString(ErrorBody.serializer(), raw).error }
                        .getOrNull() ?: "Ошибка ${resp.code}"
                    throw ApiCallException(msg, resp.code)
                }
                // A reply that is a literal JSON null decodes to null instead of failing.
                json.decodeFromString(ChatDto.serializer().nullable, raw)
            }
        } catch (e: ApiCallException) {
            // Rethrown unchanged so that it does not reach the IOException branch below.
            throw e
        } catch (e: IOException) {
            // Code 0 marks a failure with no HTTP status. Decoding errors are not IOException, so
            // they pass through unwrapped.
            throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
        }
    }
