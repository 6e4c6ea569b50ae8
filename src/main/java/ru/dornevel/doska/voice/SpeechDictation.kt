/*
 * Wraps the platform speech recognizer for one-shot dictation in Russian with a free-form language
 * model. The listener property is set up at construction, so it exists before any call to start.
 * start creates the recognizer only on first use (or after destroy) and attaches that listener, so
 * every session reports through the same two callbacks. stop and cancel do nothing until a
 * recognizer exists. destroy releases the recognizer and forgets it, so the next start builds a
 * fresh one.
 */
package ru.dornevel.doska.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Диктовка через распознавание речи устройства. The final text goes to [onFinal], a failure to
 * [onError] as a message for the user. Calls must come from the main thread.
 */
class SpeechDictation(
    private val context: Context,
    private val onFinal: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    val available: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    private var recognizer: SpeechRecognizer? = null

    fun start() {
        // Reuses the recognizer from an earlier start, so repeated dictation does not create and
        // leak new recognizers.
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
        r.startListening(intent)
    }

    fun stop() {
        recognizer?.stopListening()
    }

    fun cancel() {
        recognizer?.cancel()
    }

    fun destroy() {
        recognizer?.destroy()
        // Clearing the field turns later stop and cancel calls into no-ops, and the next start
        // creates a new recognizer.
        recognizer = null
    }

    private val listener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            // When the bundle or its result list is missing or empty, the caller still gets
            // onFinal, with an empty string, so a finished session always gets exactly one
            // callback.
            onFinal(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty())
        }

        override fun onError(error: Int) {
            // No-match and speech timeout share one retry message, as do the two network codes;
            // any code not listed gets a generic message with the numeric code appended, for
            // example "(5)".
            onError(
                when (error) {
                    SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Не удалось разобрать речь, попробуйте ещё раз"
                    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Нужен доступ к микрофону"
                    SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Распознавание речи недоступно без сети"
                    else -> "Ошибка распознавания речи ($error)"
                },
            )
        }

        // Partial results and audio-level events are ignored, so only the final text or an error
        // ever reaches the caller.
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }
}
