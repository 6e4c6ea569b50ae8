package ru.dornevel.doska.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.MessageDto
import ru.dornevel.doska.voice.VoicePlayer

/**
 * Click handler bound to one message; it toggles that message's playback, sharing playingId and
 * error.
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
        togglePlay(player, scope, playingId, context, model, error, message.id)
    }
}
