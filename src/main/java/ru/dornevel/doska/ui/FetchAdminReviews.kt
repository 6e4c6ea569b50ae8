package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.AdminReviews
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

/** Список отзывов. POST без тела → `{}`, GET → без тела. */
private suspend fun fetchAdminReviews(api: Api, path: String, method: String, body: String?): AdminReviews = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) req.header("Authorization", "Bearer ${api.token}")
        if (method == "POST") {
            req.post((body ?: "{}").toRequestBody(api.media))
        } else {
            req.get()
        }
        api.http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // runCatching stops a malformed error body from hiding the HTTP status; the
                // message then becomes "Ошибка <code>".
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull() ?: "Ошибка ${resp.code}"
                throw ApiCallException(msg, resp.code)
            }
            return@withContext api.json.decodeFromString<AdminReviews>(text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        // Connection failures and timeouts end up here with code 0, distinct from any HTTP status.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
