/*
 * Sends an authenticated GET or POST to the API and blocks until the reply arrives. It decodes the
 * reply as a ChatDto or null, and turns error statuses and I/O failures into ApiCallException.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.ErrorBody

/** Sends the request and decodes the reply as a nullable ChatDto. */
private suspend fun fetchChat(api: Api, path: String, method: String, body: String?): ChatDto? =
    try {
        val req = Request.Builder().url("${api.base()}$path")
        // No Authorization header is sent when the token is null or blank.
        api.token?.let { if (it.isNotBlank()) req.header("Authorization", "Bearer ${api.token}") }
        if (method == "POST") req.post((body ?: "{}").toRequestBody(api.media)) else req.get()
        api.http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // The server's error text is used when the body parses as ErrorBody; otherwise a
                // 404 status yields "Ошибка 404".
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }
                    .getOrNull() ?: "Ошибка ${resp.code}"
                throw ApiCallException(msg, resp.code)
            }
            api.json.decodeFromString<ChatDto?>(text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        // Network failures carry code 0, while decoding errors are not caught here and propagate
        // as they are.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
