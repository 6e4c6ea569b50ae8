package ru.dornevel.doska.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.dornevel.doska.voice.SpeechDictation

/**
 * Lets a DisposableEffect cancel the dictation when it leaves the screen.
 */
private class DictationDisposable(private val dictation: SpeechDictation) : DisposableEffectResult {
    // При уходе с экрана диктовка отменяется.
    override fun dispose() = dictation.cancel()
}
