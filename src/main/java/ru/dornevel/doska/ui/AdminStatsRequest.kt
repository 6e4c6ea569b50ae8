/*
 * Sends one admin request for overview statistics on the IO dispatcher and turns the reply into an
 * AdminOverview or an ApiCallException. It builds the URL and auth header from the shared Api
 * object and runs the call synchronously. Non-2xx statuses become the server's error text, and
 * network failures become code 0.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.AdminOverview
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

suspend fun adminStatsRequest(api: Api, path: String, method: String, body: String?): AdminOverview? = withContext(Dispatchers.IO) {
    try {
        val b = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) b.header("Authorization", "Bearer ${api.token}")
        // Only the exact string "POST" sends a body, and a null body becomes "{}"; any other
        // method, such as "post", falls through to GET.
        if (method == "POST") b.post((body ?: "{}").toRequestBody(api.media))
        else b.get()
        api.http.newCall(b.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                throw ApiCallException(msg ?: "Ошибка ${resp.code}", resp.code)
            }
            api.json.decodeFromString(AdminOverview.serializer().nullable, text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
