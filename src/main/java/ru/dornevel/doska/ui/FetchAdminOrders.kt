package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.AdminOrders
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

/** Список заказов. POST без тела → `{}`, GET → без тела. */
private suspend fun fetchAdminOrders(api: Api, path: String, method: String, body: String?): AdminOrders = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder().url(api.base() + path)
        // Without a non-blank token the request goes out unauthenticated.
        if (!api.token.isNullOrBlank()) req.header("Authorization", "Bearer ${api.token}")
        if (method == "POST") {
            // A null body is sent as the empty JSON object.
            req.post((body ?: "{}").toRequestBody(api.media))
        } else {
            req.get()
        }
        // use closes the response even when an error is thrown.
        api.http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull() ?: "Ошибка ${resp.code}"
                throw ApiCallException(msg, resp.code)
            }
            return@withContext api.json.decodeFromString<AdminOrders>(text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
