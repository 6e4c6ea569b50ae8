package ru.dornevel.doska.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.MessageDto
import ru.dornevel.doska.voice.VoicePlayer

// Starts or stops playback of a voice message. The audio is cached in the app's
// cache dir and downloaded again only when the cached file is missing or too small.
internal fun chatScreenTogglePlay(
    player: VoicePlayer,
    scope: CoroutineScope,
    playingIdState: MutableState<String?>,
    context: Context,
    model: AppModel,
    errorState: MutableState<String?>,
    messageId: String,
) {
    // Tapping the message that is already playing stops it. Tapping any other message starts that
    // one instead.
    if (playingIdState.value == messageId) {
        player.stop()
        playingIdState.value = null
        return
    }
    scope.launch {
        try {
            val file = File(context.cacheDir, "voice_" + messageId + ".m4a")
            if (!(file.exists() && file.length() >= 200L)) {
                val bytes = model.api().downloadBytes("/media/messages/" + messageId + "/audio")
                file.writeBytes(bytes)
            }
            // The completion callback clears the playing id when playback ends. The id is set only
            // after play() returns, so a failure inside play() leaves nothing marked as playing.
            player.play(messageId, file) { playingIdState.value = null }
            playingIdState.value = messageId
        } catch (e: ApiCallException) {
            errorState.value = e.message
            playingIdState.value = null
        } catch (e: Exception) {
            errorState.value = "Не удалось воспроизвести"
            playingIdState.value = null
        }
    }
}

// Body of the dialog with the actions of a long-pressed message.
@Composable
internal fun chatScreenActions(
    canCopy: Boolean,
    context: Context,
    message: MessageDto,
    canDelete: Boolean,
    scope: CoroutineScope,
    model: AppModel,
    player: VoicePlayer,
    chatId: String,
    menuMessageState: MutableState<MessageDto?>,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (canCopy) {
            TextButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Сообщение", message.text))
                    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                    menuMessageState.value = null
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Копировать")
            }
        }
        if (canDelete) {
            TextButton(
                onClick = {
                    menuMessageState.value = null
                    scope.launch {
                        deleteChatMessage(model, message, player, chatId, state1, state2, state3)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Удалить")
            }
        }
        // A placeholder keeps the dialog from being empty when neither action is allowed.
        if (!canCopy && !canDelete) {
            Text("Действий нет", color = muted)
        }
    }
}

@Composable
internal fun chatScreenCloseButton(menuMessageState: MutableState<MessageDto?>) {
    TextButton(onClick = { menuMessageState.value = null }) {
        Text("Закрыть")
    }
}

@Composable
internal fun chatScreenTopBar(onBack: () -> Unit, chatState: MutableState<ChatDto?>) {
    // The title falls back to "Чат" until the chat loads. The phone subtitle appears only once the
    // chat is present.
    val title = chatState.value?.peerName ?: "Чат"
    val chat = chatState.value
    AppTopBar(title, onBack, if (chat != null) formatPhone(chat.peerPhone) else null)
}
