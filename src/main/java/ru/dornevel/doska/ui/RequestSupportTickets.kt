package ru.dornevel.doska.ui

import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.SupportTicketList

/**
 * Any method other than "POST" sends a GET and ignores body. A POST with a null body sends "{}".
 */
private suspend fun requestSupportTickets(
    api: Api,
    path: String,
    method: String,
    body: String?
): SupportTicketList = try {
    val request = Request.Builder().url(api.base() + path)
    if (!api.token.isNullOrBlank()) request.header("Authorization", "Bearer ${api.token}")
    if (method == "POST") request.post((body ?: "{}").toRequestBody(api.media)) else request.get()
    // execute() blocks the calling thread, and this function doesn't switch dispatchers.
    api.http.newCall(request.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val error = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                ?: "Ошибка ${response.code}"
            throw ApiCallException(error, response.code)
        }
        api.json.decodeFromString(SupportTicketList.serializer(), text)
    }
} catch (e: ApiCallException) {
    throw e
} catch (e: IOException) {
    // IOException becomes code 0 with a fixed message. ApiCallException passes through as thrown.
    throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
}
