package ru.dornevel.doska.voice

import android.media.MediaPlayer
import java.io.File

/** Проигрывание голосовых, по одному за раз. Calls must come from the main thread. */
class VoicePlayer {
    private var player: MediaPlayer? = null

    /** Plays [file]; throws when it can't be played. [onDone] runs when the clip ends. */
    fun play(messageId: String, file: File, onDone: () -> Unit) {
        stop()
        val p = MediaPlayer()
        try {
            p.setDataSource(file.absolutePath)
            p.prepare()
        } catch (e: Exception) {
            p.release()
            throw e
        }
        p.setOnCompletionListener {
            if (player === p) stop()
            onDone()
        }
        player = p
        p.start()
    }

    fun stop() {
        player?.let {
            runCatching { it.stop() }
            it.release()
        }
        player = null
    }
}
