/*
 * Performs a single call to the api's base address plus path off the main thread and decodes a
 * successful reply as Me. A bearer header is attached only when the token is non-blank.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.Me

class MePostRequest(private val api: Api, private val path: String, private val method: String, private val body: String?) {
    suspend fun fetch(): Me = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(api.base() + path)
            if (!api.token.isNullOrBlank()) req.header("Authorization", "Bearer ${api.token}")
            // Only the exact string "POST" selects POST, sending the body or "{}" when it is null,
            // and any other method issues a GET.
            if (method == "POST") req.post((body ?: "{}").toRequestBody(api.media)) else req.get()
            api.http.newCall(req.build()).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // An empty or missing body on success still goes to the decoder, and a decode
                // failure propagates past both catch clauses.
                if (resp.isSuccessful) api.json.decodeFromString<Me>(text)
                else throw ApiCallException(runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull() ?: "Ошибка ${resp.code}", resp.code)
            }
        } catch (e: ApiCallException) { throw e }
        // code 0: no HTTP response was received
        catch (e: IOException) { throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0) }
    }
}
