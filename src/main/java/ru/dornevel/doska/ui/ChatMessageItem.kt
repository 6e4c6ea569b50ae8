/*
 * Renders one chat message as a lazy-list row in one of four looks: a centred system note, a voice
 * bubble, a photo bubble or a text bubble. The checks run in a fixed order, so a message that
 * counts as a system note is drawn that way whatever its kind. Callbacks are small classes
 * implementing () -> Unit, remembered per message so that recomposition reuses the same instances.
 * Playback, error and open-menu state live in MutableState holders owned by the caller, and the
 * callbacks only write to them through chatScreenTogglePlay and openMessageActions.
 */
package ru.dornevel.doska.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.MessageDto
import ru.dornevel.doska.voice.VoicePlayer

@Composable
internal fun LazyItemScope.ChatMessageItem(
    index: Int,
    items: List<MessageDto>,
    meId: String,
    player: VoicePlayer,
    scope: CoroutineScope,
    context: Context,
    model: AppModel,
    playingId: MutableState<String?>,
    error: MutableState<String?>,
    actionMessage: MutableState<MessageDto?>,
) {
    // Throws if index is outside items, so the caller must pass a valid position in this same
    // list.
    val m = items[index]
    val mine = m.senderId == meId
    // A deleted message of any kind is drawn as a system note showing its text, because this test
    // is checked before the voice and image tests.
    val system = m.senderId == "system" || m.kind == "deleted"
    val voice = m.kind == "voice"
    val image = m.kind == "image"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (system) Arrangement.Center else if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (system) {
            val systemShape = RoundedCornerShape(14.dp)
            Text(
                m.text,
                color = ink,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(systemShape)
                    .background(line)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        } else if (voice) {
            val ms = m.durationMs
            val isPlaying = playingId.value == m.id
            // Keyed on player, scope, context, model and the message, so the same toggle object is
            // kept until one of those changes.
            val onPlay = remember(player, scope, context, model, m) {
                ChatPlayToggle(m, player, scope, playingId, context, model, error)
            }
            // Only the sender gets an action callback on a voice message; for other senders null
            // is passed to the bubble.
            val onAction = if (mine) remember(meId, m) { ChatOpenVoiceActions(m, meId, actionMessage) } else null
            VoiceMessageBubble(mine, ms, isPlaying, onPlay, onAction)
        } else if (image) {
            // Действие над фотографией доступно только отправителю.
            val onAction = if (mine) remember(meId, m) { ChatOpenPhotoActions(m, meId, actionMessage) } else null
            ChatPhotoBubble(model, m.id, mine, onAction)
        } else {
            // Угол со стороны отправителя скруглён меньше остальных.
            val shape = RoundedCornerShape(18.dp, 18.dp, if (mine) 6.dp else 18.dp, if (mine) 18.dp else 6.dp)
            // Unlike voice and photo messages, text messages open actions for every sender. What
            // the menu offers is left to openMessageActions, which also receives meId.
            val handler = remember(meId, m) { PointerInputEventHandler { chatTapGestures(m, meId, actionMessage) } }
            Text(
                m.text,
                color = if (mine) Color.White else ink,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(shape)
                    .background(if (mine) pine else cardWhite)
                    .then(if (!mine) Modifier.border(1.dp, line, shape) else Modifier)
                    .pointerInput(m.id, handler)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }
}

/**
 * Holds one message's play toggle as a function object so it can be remembered; invoking it passes
 * only the message id on.
 */
private class ChatPlayToggle(
    private val message: MessageDto,
    private val player: VoicePlayer,
    private val scope: CoroutineScope,
    private val playingId: MutableState<String?>,
    private val context: Context,
    private val model: AppModel,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        chatScreenTogglePlay(player, scope, playingId, context, model, error, message.id)
    }
}

private class ChatOpenVoiceActions(
    private val message: MessageDto,
    private val meId: String,
    private val actionMessage: MutableState<MessageDto?>,
) : () -> Unit {
    override fun invoke() {
        openMessageActions(meId, actionMessage, message)
    }
}

/**
 * Same as ChatOpenVoiceActions: opens the action menu for this message.
 */
private class ChatOpenPhotoActions(
    private val message: MessageDto,
    private val meId: String,
    private val actionMessage: MutableState<MessageDto?>,
) : () -> Unit {
    override fun invoke() {
        openMessageActions(meId, actionMessage, message)
    }
}

/**
 * Only a long press is handled, so a plain tap on a text bubble does nothing.
 */
private suspend fun PointerInputScope.chatTapGestures(
    message: MessageDto,
    meId: String,
    actionMessage: MutableState<MessageDto?>,
) {
    detectTapGestures(
        onLongPress = { openMessageActions(meId, actionMessage, message) },
    )
}
