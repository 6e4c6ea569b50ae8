/*
 * Performs one blocking GET or POST, adding a bearer token when one is present, and returns the
 * reply decoded as a nullable ChatDto, so a JSON null yields null.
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
private suspend fun fetchChatDetails(api: Api, path: String, method: String, body: String?): ChatDto? =
    try {
        val req = Request.Builder().url("${api.base()}$path")
        api.token?.let { if (it.isNotBlank()) req.header("Authorization", "Bearer ${api.token}") }
        // Anything but "POST" is sent as GET, and a missing POST body defaults to "{}".
        if (method == "POST") req.post((body ?: "{}").toRequestBody(api.media)) else req.get()
        api.http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }
                    .getOrNull() ?: "Ошибка ${resp.code}"
                // Keeps the HTTP status next to the message.
                throw ApiCallException(msg, resp.code)
            }
            api.json.decodeFromString<ChatDto?>(text)
        }
    } catch (e: ApiCallException) {
        // Rethrown unchanged so it keeps its message and status code.
        throw e
    } catch (e: IOException) {
        // Code 0 marks that no HTTP reply arrived at all.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
