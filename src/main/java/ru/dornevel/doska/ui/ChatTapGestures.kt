package ru.dornevel.doska.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import ru.dornevel.doska.data.MessageDto

private suspend fun PointerInputScope.chatTapGestures(
    message: MessageDto,
    meId: String,
    actionMessage: MutableState<MessageDto?>,
) {
    // Only a long press opens the action menu; plain taps do nothing here.
    detectTapGestures(
        onLongPress = { openMessageActions(meId, actionMessage, message) },
    )
}
