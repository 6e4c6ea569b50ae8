/*
 * Sends one request to the service with an optional bearer token and decodes a successful reply as
 * an IdDto, turning HTTP errors and I/O failures into ApiCallException.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.IdDto

internal suspend fun Api.postIdDto(path: String, method: String, body: String?): IdDto {
    try {
        val builder = Request.Builder().url(base() + path)
        token?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        // Any method other than "POST" is sent as a GET and the body is ignored, while a POST with
        // a null body sends "{}".
        if (method == "POST") builder.post((body ?: "{}").toRequestBody(media)) else builder.get()
        http.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // When the error text doesn't parse as ErrorBody, msg is null and a 404 reply
                // reads "Ошибка 404".
                val msg = runCatching { json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                throw ApiCallException(msg ?: "Ошибка ${resp.code}", resp.code)
            }
            return json.decodeFromString(IdDto.serializer(), text)
        }
    } catch (e: IOException) {
        // Code 0 marks that no HTTP status was received.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
