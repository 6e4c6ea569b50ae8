/*
 * A tap callback that ignores the tap offset and, on each tap, passes its fixed message, user id
 * and MutableState holder to openMessageActions.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import ru.dornevel.doska.data.MessageDto

private class ChatTapOpenActions(
    private val message: MessageDto,
    private val meId: String,
    private val actionMessage: MutableState<MessageDto?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        openMessageActions(meId, actionMessage, message)
    }
}
