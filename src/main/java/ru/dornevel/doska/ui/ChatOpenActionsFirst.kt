package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import ru.dornevel.doska.data.MessageDto

/**
 * Click handler that opens the action menu for this message.
 */
private class ChatOpenActionsFirst(
    private val message: MessageDto,
    private val meId: String,
    private val actionMessage: MutableState<MessageDto?>,
) : () -> Unit {
    override fun invoke() {
        openMessageActions(meId, actionMessage, message)
    }
}
