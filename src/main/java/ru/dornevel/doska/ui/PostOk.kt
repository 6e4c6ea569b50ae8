/*
 * Runs one blocking GET or POST against the API and decodes a successful reply as an OkDto; since
 * the type is not nullable, a JSON null or mismatched body throws.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto

/** Sends the request and decodes the reply as an OkDto. */
private suspend fun postOk(api: Api, path: String, method: String, body: String?): OkDto =
    try {
        val req = Request.Builder().url("${api.base()}$path")
        api.token?.let { if (it.isNotBlank()) req.header("Authorization", "Bearer ${api.token}") }
        // A null body is posted as "{}", so a POST always has a body.
        if (method == "POST") req.post((body ?: "{}").toRequestBody(api.media)) else req.get()
        // use closes the response even when an exception is thrown inside.
        api.http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // runCatching swallows a non-JSON error body, so the fallback names the status,
                // e.g. "Ошибка 500".
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }
                    .getOrNull() ?: "Ошибка ${resp.code}"
                throw ApiCallException(msg, resp.code)
            }
            api.json.decodeFromString<OkDto>(text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
