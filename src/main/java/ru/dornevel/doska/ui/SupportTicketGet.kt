/*
 * Runs one blocking HTTP call against base() plus path and decodes the reply into a nullable
 * SupportTicketDetail; non-2xx statuses and I/O failures both surface as ApiCallException, so
 * callers catch one type.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.serialization.builtins.nullable
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.SupportTicketDetail

internal suspend fun Api.getSupportTicket(path: String, method: String, body: String?): SupportTicketDetail? {
    try {
    val builder = Request.Builder().url(base() + path)
    if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
    // Any method other than "POST" is sent as GET; a null POST body becomes "{}".
    if (method == "POST") builder.post((body ?: "{}").toRequestBody(media))
    else builder.get()
    val (code, raw) = http.newCall(builder.build()).execute().use { r -> r.code to (r.body?.string() ?: "") }
    if (!(code in 200 until 300)) {
        // If the body isn't ErrorBody JSON, the message falls back to a generic text carrying the
        // status, for example 404.
        val msg = runCatching { json.decodeFromString(ErrorBody.serializer(), raw).error }.getOrNull() ?: "Ошибка $code"
        throw ApiCallException(msg, code)
    }
    return json.decodeFromString(
        SupportTicketDetail.serializer().nullable,
        raw,
    )
    } catch (e: ApiCallException) {
        // Rethrown so the IOException branch never rewraps it.
        throw e
    } catch (e: IOException) {
        // Code 0 marks that no HTTP status was received.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
