/*
 * Performs the same request and error handling as postIdDto, but decodes a successful reply as an
 * OkDto.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto

internal suspend fun Api.postOkDto(path: String, method: String, body: String?): OkDto {
    try {
        val builder = Request.Builder().url(base() + path)
        // A null or blank token leaves out the Authorization header entirely.
        token?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        if (method == "POST") builder.post((body ?: "{}").toRequestBody(media)) else builder.get()
        http.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A non-2xx reply is raised with its status code, and the server's ErrorBody.error
            // text is used when the reply parses as one.
            if (!resp.isSuccessful) {
                val msg = runCatching { json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                throw ApiCallException(msg ?: "Ошибка ${resp.code}", resp.code)
            }
            return json.decodeFromString(OkDto.serializer(), text)
        }
    } catch (e: IOException) {
        // Network failures lose the original exception and report code 0.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
