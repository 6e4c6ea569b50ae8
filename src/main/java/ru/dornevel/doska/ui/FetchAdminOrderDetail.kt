package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.AdminOrderDetail
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

/** Детали заказа (может быть null). POST без тела → `{}`, GET → без тела. */
private suspend fun fetchAdminOrderDetail(api: Api, path: String, method: String, body: String?): AdminOrderDetail? = withContext(Dispatchers.IO) {
    // The catch below turns I/O failures into ApiCallException; this function always throws that
    // type on I/O failure.
    try {
        val req = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) req.header("Authorization", "Bearer ${api.token}")
        // Any method other than "POST", including lowercase "post", is sent as GET.
        if (method == "POST") {
            req.post((body ?: "{}").toRequestBody(api.media))
        } else {
            req.get()
        }
        api.http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Falls back to "Ошибка <code>" when the body is not ErrorBody JSON or has no
                // error, e.g. an HTML 502 page gives "Ошибка 502".
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull() ?: "Ошибка ${resp.code}"
                throw ApiCallException(msg, resp.code)
            }
            // A JSON null body decodes to null.
            return@withContext api.json.decodeFromString<AdminOrderDetail?>(text)
        }
    } catch (e: ApiCallException) {
        // Server errors pass through unchanged; only IOException below gets the generic message.
        throw e
    } catch (e: IOException) {
        // Code 0 marks that no HTTP response arrived.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
