/*
 * Posts a trimmed reply to a ticket's messages endpoint and replaces the shown detail with the
 * server's answer. busy is true for the whole call, and on failure the server message goes to
 * error while the typed reply stays.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.SupportTicketDetail
import ru.dornevel.doska.data.TextBody

internal suspend fun sendSupportReply(
    model: AppModel,
    ticketId: String,
    busy: MutableState<Boolean>,
    reply: MutableState<String>,
    detail: MutableState<SupportTicketDetail?>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        val api = model.api()
    val path = "/support/tickets/$ticketId/messages"
    val text = reply.value.trim()
    val body = api.json.encodeToString(TextBody.serializer(), TextBody(text))
    // execute() blocks, so the call runs on the IO dispatcher.
    detail.value = withContext(Dispatchers.IO) { api.postSupportTicket(path, "POST", body) }
    // Cleared only after success, so a failed send keeps the text.
    reply.value = ""
    error.value = null
    } catch (e: ApiCallException) {
        error.value = e.message
    } finally {
        // Reset even when a non-ApiCallException propagates.
        busy.value = false
    }
}
