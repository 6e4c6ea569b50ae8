/*
 * Requests the admin support list through the shared Api client on the IO dispatcher and decodes
 * the full reply body into AdminSupportList. The serializer is non-nullable, so a JSON null body
 * cannot produce a null result and the decoder throws instead.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.AdminSupportList
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

suspend fun adminSupportListRequest(api: Api, path: String, method: String, body: String?): AdminSupportList = withContext(Dispatchers.IO) {
    try {
        val b = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) b.header("Authorization", "Bearer ${api.token}")
        if (method == "POST") b.post((body ?: "{}").toRequestBody(api.media))
        else b.get()
        api.http.newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // If the error body is not valid ErrorBody JSON, runCatching swallows that failure
                // and the message falls back to the status code, so a 500 reply gives "Ошибка
                // 500".
                val msg = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                throw ApiCallException(msg ?: "Ошибка ${resp.code}", resp.code)
            }
            api.json.decodeFromString(AdminSupportList.serializer(), text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
