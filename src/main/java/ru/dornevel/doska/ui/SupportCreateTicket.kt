package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.SupportCreateBody
import ru.dornevel.doska.data.SupportTicketDetail

/**
 * Closes the form and opens the ticket only on success. An ApiCallException goes to error instead;
 * any other exception propagates.
 */
private suspend fun createSupportTicket(model: AppModel, kind: String, text: String, onOpenTicket: (String) -> Unit, composeOpen: MutableState<Boolean>, error: MutableState<String?>) {
    try {
        val api = model.api()
        val body = SupportCreateBody(kind, text)
        val payload = api.json.encodeToString(SupportCreateBody.serializer(), body)
        // execute() blocks the thread, so the call runs on the IO dispatcher.
        val detail = withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(api.base() + "/support/tickets")
                // The request is sent without Authorization when the token is null or blank.
                if (!api.token.isNullOrBlank()) request.header("Authorization", "Bearer ${api.token}")
                request.post(payload.toRequestBody(api.media))
                api.http.newCall(request.build()).execute().use { response ->
                    val responseText = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        val message = runCatching { api.json.decodeFromString(ErrorBody.serializer(), responseText).error }.getOrNull()
                            ?: "Ошибка ${response.code}"
                        throw ApiCallException(message, response.code)
                    }
                    api.json.decodeFromString(SupportTicketDetail.serializer(), responseText)
                }
            } catch (e: ApiCallException) {
                throw e
            } catch (e: IOException) {
                // Code 0 marks a transport failure with no HTTP status.
                throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
            }
        }
        composeOpen.value = false
        onOpenTicket(detail.id)
    } catch (e: ApiCallException) {
        error.value = e.message
    }
}
