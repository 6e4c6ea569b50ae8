package ru.dornevel.doska.ui

import java.io.IOException

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.AdminUsers
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

/** Calls an admin endpoint with the stored token and decodes the user list; failures become ApiCallException. */
private fun requestAdminUsers(api: Api, path: String, method: String, body: String?): AdminUsers {
    try {
        val req = Request.Builder().url(api.base() + path)
            .apply { if (!api.token.isNullOrBlank()) header("Authorization", "Bearer ${api.token}") }
            .apply { if (method == "POST") post((body ?: "{}").toRequestBody(api.media)) else get() }
            .build()
        api.http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // A non-JSON or differently shaped error body falls back to the status text, e.g.
                // "Ошибка 503".
                val msg = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }
                    .getOrNull() ?: "Ошибка ${resp.code}"
                throw ApiCallException(msg, resp.code)
            }
            return api.json.decodeFromString(AdminUsers.serializer(), text)
        }
    } catch (e: ApiCallException) {
        // Rethrown before the IOException handler so the server message and status survive.
        throw e
    } catch (e: IOException) {
        // Code 0 marks that no HTTP response arrived.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
