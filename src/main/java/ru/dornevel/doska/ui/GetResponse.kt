/*
 * Fetches one response as a ChatDto through a generic JSON request helper. The helper runs on the
 * IO dispatcher and adds a bearer token when one is set. It turns failed HTTP statuses and IO
 * errors into ApiCallException.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.ErrorBody

suspend fun Api.apiGetResponse(id: String): ChatDto? = req<ChatDto?>("GET", "/responses/$id")

suspend inline fun <reified T> Api.req(method: String, path: String, body: String? = null): T = withContext(Dispatchers.IO) {
    try {
        val b = Request.Builder().url(base() + path)
        if (!token.isNullOrBlank()) b.header("Authorization", "Bearer $token")
        // Only POST carries a body; an absent one is sent as an empty JSON object
        if (method == "POST") b.post((body ?: "{}").toRequestBody(media)) else b.get()
        http.newCall(b.build()).execute().use { r ->
            val s = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                // Uses the server's error text when the body parses as ErrorBody; otherwise falls
                // back to a message with the status code, e.g. 404.
                val msg = runCatching { json.decodeFromString<ErrorBody>(s).error }.getOrNull() ?: "Ошибка ${r.code}"
                throw ApiCallException(msg, r.code)
            }
            json.decodeFromString<T>(s)
        }
    } catch (e: ApiCallException) {
        // Rethrown unchanged so the message and code built above reach the caller.
        throw e
    } catch (e: IOException) {
        // Code 0 marks a failure with no HTTP status.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
