package ru.dornevel.doska.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ChatDto

private fun chatLaunchFirst(
    scope: CoroutineScope,
    model: AppModel,
    orderId: String,
    chat: MutableState<ChatDto?>,
    error: MutableState<String?>
) {
    // The action runs in the caller's scope, so cancelling that scope cancels it too.
    scope.launch {
        chatFirstAction(model, orderId, chat, error)
    }
}

private fun chatLaunchSecond(
    scope: CoroutineScope,
    newCellIdText: MutableState<String>,
    fixTtlMinutes: MutableState<String>,
    model: AppModel,
    orderId: String,
    chat: MutableState<ChatDto?>,
    error: MutableState<String?>
) {
    // A cell value that is empty or not an integer returns before anything is launched, so no
    // request is made and error is left as it was.
    val newCell = newCellIdText.value.toIntOrNull() ?: return
    // Without a valid second value the first one is used for both
    val ttl = fixTtlMinutes.value.toIntOrNull() ?: newCell
    scope.launch {
        chatSecondAction(model, orderId, newCell, ttl, chat, error)
    }
}

private fun chatLaunchThird(
    scope: CoroutineScope,
    model: AppModel,
    orderId: String,
    chat: MutableState<ChatDto?>,
    error: MutableState<String?>
) {
    scope.launch {
        chatThirdAction(model, orderId, chat, error)
    }
}

private fun chatLaunchFourth(
    scope: CoroutineScope,
    messageText: MutableState<String>,
    model: AppModel,
    orderId: String,
    chat: MutableState<ChatDto?>,
    error: MutableState<String?>
) {
    // The trimmed text is what gets sent, and input of only whitespace launches nothing.
    // messageText itself is also passed on to the action.
    val text = messageText.value.trim()
    if (text.isEmpty()) return
    scope.launch {
        chatFourthAction(model, orderId, text, messageText, chat, error)
    }
}

@Composable
private fun SendButton(enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the fill and icon tint both change and clicks are ignored, so onClick never
    // runs while enabled is false.
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(if (enabled) pine else line)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon has no text of its own, so this description is what screen readers announce.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Отправить",
            tint = if (enabled) Color.White else muted
        )
    }
}
