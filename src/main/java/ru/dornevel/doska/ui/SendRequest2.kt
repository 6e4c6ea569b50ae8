/*
 * Sends one HTTP request to the API and decodes a successful reply as OkDto; failures surface as
 * ApiCallException. A bearer header is added only for a non-blank token.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import kotlinx.serialization.decodeFromString

import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun sendRequest2(api: Api, path: String, method: String, body: String?): OkDto {
    return try {
        val builder = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) builder.header("Authorization", "Bearer ${api.token}")
        // Only the exact string "POST" sends a body, and "{}" stands in when body is null;
        // everything else is a GET.
        if (method == "POST") {
            builder.post((body ?: "{}").toRequestBody(api.media))
        } else {
            builder.get()
        }
        api.http.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // If the reply isn't a valid ErrorBody, the fallback message carries the status
                // code, such as "Ошибка 500".
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull()
                throw ApiCallException(msg ?: "Ошибка ${resp.code}", resp.code)
            }
            api.json.decodeFromString<OkDto>(text)
        }
    } catch (e: ApiCallException) {
        // API errors pass through; other I/O failures mean the service is unreachable
        throw e
    } catch (e: IOException) {
        // Status 0 signals a transport failure, which no HTTP reply can produce.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
