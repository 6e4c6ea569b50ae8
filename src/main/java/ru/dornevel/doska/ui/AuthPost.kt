/*
 * Sends one auth request to the API base address plus path, adding a Bearer header only when the
 * token is non-blank, and decodes a successful reply as StartResult. Failures reach the caller as
 * ApiCallException: an HTTP error carries the server's message or a fallback, and a network
 * failure carries code 0.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.StartResult

/** Запрос с опциональным Bearer-токеном; сетевые ошибки превращаются в ApiCallException. */
internal fun postAuth(api: Api, path: String, method: String, body: String?): StartResult {
    try {
        val b = Request.Builder().url(api.base() + path)
        val t = api.token
        if (!t.isNullOrBlank()) b.header("Authorization", "Bearer ${api.token}")
        // Any method other than "POST" sends a GET, and a null body is sent as "{}".
        if (method == "POST") b.post((body ?: "{}").toRequestBody(api.media)) else b.get()
        api.http.newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // If the error text is not a valid ErrorBody, the message falls back to the status
                // code, e.g. 503 gives "Ошибка 503".
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }
                    .getOrNull() ?: "Ошибка ${resp.code}"
                throw ApiCallException(msg, resp.code)
            }
            return api.json.decodeFromString<StartResult>(text)
        }
    } catch (e: ApiCallException) {
        // Rethrown unchanged so the server message and status code built above reach the caller.
        throw e
    } catch (e: IOException) {
        // Code 0 marks that no HTTP reply was received.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
