/*
 * Posts the trimmed reply text for one support ticket on the IO dispatcher and feeds the result
 * into Compose states: busy brackets the call, and success replaces detail and clears the draft.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.AdminSupportDetail
import ru.dornevel.doska.data.TextBody

internal suspend fun submitSupportReply(
    model: AppModel,
    ticketId: String,
    busy: MutableState<Boolean>,
    reply: MutableState<String>,
    detail: MutableState<AdminSupportDetail?>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        val api = model.api()
        val response =
            withContext(Dispatchers.IO) {
                requestSupportDetail(
                    api,
                    "/admin/support/$ticketId/reply",
                    "POST",
                    api.json.encodeToString(TextBody.serializer(), TextBody(reply.value.trim())),
                )
            }
        // Reached only on success, so a failed send keeps the typed reply; detail may become null.
        detail.value = response
        reply.value = ""
        error.value = null
    } catch (e: Throwable) {
        // Any failure type, not only ApiCallException, lands here.
        error.value = e.adminText(model)
    } finally {
        busy.value = false
    }
}
