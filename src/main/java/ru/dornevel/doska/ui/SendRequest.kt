/*
 * Performs one call against the API and returns the parsed OkDto, or throws ApiCallException with
 * a message and status code. The request gets the base address plus path, and a bearer token when
 * one is set.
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

internal suspend fun sendRequest(api: Api, path: String, method: String, body: String?): OkDto {
    return try {
        val builder = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) builder.header("Authorization", "Bearer ${api.token}")
        // Any method other than "POST" becomes a GET; a null POST body is sent as an empty JSON
        // object.
        if (method == "POST") {
            builder.post((body ?: "{}").toRequestBody(api.media))
        } else {
            builder.get()
        }
        api.http.newCall(builder.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // An unparsable error body leaves msg null, so a 404 reports "Ошибка 404".
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull()
                throw ApiCallException(msg ?: "Ошибка ${resp.code}", resp.code)
            }
            api.json.decodeFromString<OkDto>(text)
        }
    } catch (e: ApiCallException) {
        // API errors pass through; other I/O failures mean the service is unreachable
        throw e
    } catch (e: IOException) {
        // Code 0 marks an unreachable service rather than an HTTP status.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
