/*
 * Builds a request to the API base joined with a path, runs it blocking on the shared client and
 * decodes the body as a nullable chat. Failed statuses and I/O errors both surface as
 * ApiCallException, the latter with code 0.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.ErrorBody

private suspend fun Api.getChatResponse(path: String, method: String, body: String?): ChatDto? {
    return try {
        val url = base() + path
        val request = Request.Builder()
            .url(url)
            .apply {
                token?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $token") }
                // Only the exact string POST sends a body, defaulting to an empty JSON object; any
                // other method becomes GET.
                if (method == "POST") {
                    post((body ?: "{}").toRequestBody(media))
                } else {
                    get()
                }
            }.build()

        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Falls back to a status-code message when the error body doesn't parse.
                val message = runCatching { json.decodeFromString<ErrorBody>(text).error }.getOrNull()
                    ?: "Ошибка ${response.code}"
                throw ApiCallException(message, response.code)
            }
            json.decodeFromString<ChatDto?>(text)
        }
    } catch (exception: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
