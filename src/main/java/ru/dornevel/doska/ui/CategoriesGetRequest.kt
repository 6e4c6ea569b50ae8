/*
 * Sends one request to the api's base address plus path on the IO dispatcher and decodes a
 * successful reply as a list of CategoryDto. Error replies become ApiCallException with the
 * server's error text, or a status fallback, plus the HTTP code.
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
import ru.dornevel.doska.data.CategoryDto
import ru.dornevel.doska.data.ErrorBody

class CategoriesGetRequest(private val api: Api, private val path: String, private val method: String, private val body: String?) {
    suspend fun fetch(): List<CategoryDto> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(api.base() + path)
            if (!api.token.isNullOrBlank()) req.header("Authorization", "Bearer ${api.token}")
            // The check is case-sensitive, so "post" sends a GET, and a null body on POST is sent
            // as "{}".
            if (method == "POST") req.post((body ?: "{}").toRequestBody(api.media)) else req.get()
            api.http.newCall(req.build()).execute().use { resp ->
                val text = resp.body?.string() ?: ""
                // A body that fails to decode here is neither an ApiCallException nor an
                // IOException, so that error escapes both catch clauses unchanged.
                if (resp.isSuccessful) api.json.decodeFromString<List<CategoryDto>>(text)
                else throw ApiCallException(runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull() ?: "Ошибка ${resp.code}", resp.code)
            }
        } catch (e: ApiCallException) { throw e }
        // code 0: no HTTP response was received
        catch (e: IOException) { throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0) }
    }
}
