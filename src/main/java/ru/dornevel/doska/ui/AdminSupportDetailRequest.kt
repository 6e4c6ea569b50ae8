/*
 * Fetches or posts one support item for the admin view and decodes the reply as a nullable
 * AdminSupportDetail, so a JSON null body returns null rather than failing. The call blocks on the
 * IO dispatcher. Failures surface only as ApiCallException, carrying either the HTTP status or 0
 * when the service cannot be reached.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.AdminSupportDetail
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

suspend fun adminSupportDetailRequest(api: Api, path: String, method: String, body: String?): AdminSupportDetail? = withContext(Dispatchers.IO) {
    try {
        val b = Request.Builder().url(api.base() + path)
        // The bearer header is skipped when the token is null, empty or whitespace, so the request
        // goes out unauthenticated.
        if (!api.token.isNullOrBlank()) b.header("Authorization", "Bearer ${api.token}")
        if (method == "POST") b.post((body ?: "{}").toRequestBody(api.media))
        else b.get()
        api.http.newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                throw ApiCallException(msg ?: "Ошибка ${resp.code}", resp.code)
            }
            api.json.decodeFromString(AdminSupportDetail.serializer().nullable, text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
