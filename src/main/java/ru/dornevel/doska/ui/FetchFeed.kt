/*
 * Sends one HTTP request to the service and decodes a successful reply as a Feed. An HTTP error
 * status or a network failure surfaces as ApiCallException; a network failure gets code 0.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.Feed

private suspend fun fetchFeed(api: Api, path: String, method: String, body: String?): Feed = try {
    val req = Request.Builder()
        .url(api.base() + path)
        .apply {
            if (!api.token.isNullOrBlank()) header("Authorization", "Bearer ${api.token}")
            // Only "POST" sends a body, "{}" when body is null; any other method string, such as
            // "PUT", is sent as GET.
            if (method == "POST") post((body ?: "{}").toRequestBody(api.media)) else get()
        }
        .build()
    api.http.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // Uses the server's error text when the body parses as ErrorBody; otherwise, e.g. an
            // HTML page with status 502, it falls back to a generic message with 502.
            val msg = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                ?: "Ошибка ${resp.code}"
            throw ApiCallException(msg, resp.code)
        }
        api.json.decodeFromString(Feed.serializer(), text)
    }
} catch (e: ApiCallException) {
    throw e
} catch (e: IOException) {
    // Network failures mean the service could not be reached
    throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
}
