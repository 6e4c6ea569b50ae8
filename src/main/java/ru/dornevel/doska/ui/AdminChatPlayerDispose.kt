package ru.dornevel.doska.ui

import androidx.compose.runtime.DisposableEffectResult

import ru.dornevel.doska.voice.VoicePlayer

/** Останавливает плеер голосовых, когда эффект покидает композицию. */
class AdminChatPlayerDispose(private val player: VoicePlayer) : DisposableEffectResult {
    /**
     * Runs when the effect leaves or restarts, so playback stops too.
     */
    override fun dispose() {
        player.stop()
    }
}
