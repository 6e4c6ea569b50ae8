package ru.dornevel.doska.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.dornevel.doska.notify.ActiveScreenTracker
import ru.dornevel.doska.voice.VoiceCapture
import ru.dornevel.doska.voice.VoicePlayer

/**
 * Выход с экрана чата: снимаем отметку открытого чата, отменяем запись
 * и останавливаем воспроизведение.
 */
private class ChatDisposeEffect(
    private val responseId: String,
    private val capture: VoiceCapture,
    private val player: VoicePlayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared only if it still holds this chat, so an id set by another chat screen is not
        // wiped.
        if (ActiveScreenTracker.openResponseId == responseId) ActiveScreenTracker.openResponseId = null
        capture.cancel()
        player.stop()
    }
}
