package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.MessageDto
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.voice.VoicePlayer

/**
 * If the delete call fails, playback and the loaded chat stay as they were; the error text goes to
 * error.
 */
private suspend fun chatMenuDeleteAndReload(
    model: AppModel,
    menuMessage: MessageDto,
    player: VoicePlayer,
    responseId: String,
    playingId: MutableState<String?>,
    chat: MutableState<ChatDto?>,
    error: MutableState<String?>,
) {
    try {
        model.api().post<OkDto>("/messages/${menuMessage.id}/delete", OkDto())
        // Playback stops only when the deleted message is the one playing.
        if (playingId.value == menuMessage.id) {
            player.stop()
            playingId.value = null
        }
        chat.value = model.api().get<ChatDto>("/responses/$responseId")
    } catch (e: ApiCallException) {
        error.value = e.message
    }
}
