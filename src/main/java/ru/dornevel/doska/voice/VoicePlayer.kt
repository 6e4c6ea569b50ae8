package ru.dornevel.doska.voice

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Проигрывание голосовых, по одному за раз. [progress] (0..1) and [durationSec] are Compose state
 * of the clip now playing. Calls must come from the main thread.
 */
class VoicePlayer {
    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    var progress by mutableFloatStateOf(0f)
        private set
    var durationSec by mutableIntStateOf(0)
        private set

    private val tick = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (p.duration > 0) progress = p.currentPosition.toFloat() / p.duration
            handler.postDelayed(this, TICK_MS)
        }
    }

    /** Plays [file]; throws when it can't be played. [onDone] runs when the clip ends. */
    fun play(messageId: String, file: File, onDone: () -> Unit) {
        start(file.absolutePath, onDone)
    }

    /** Plays the clip at [url] (a path or an address) as [id]; a failure comes back in the result. */
    fun play(url: String, id: String, onDone: () -> Unit): Result<Unit> = runCatching { start(url, onDone) }

    fun seekTo(fraction: Float) {
        val p = player ?: return
        p.seekTo((p.duration * fraction).toInt())
        progress = fraction
    }

    fun stop() {
        handler.removeCallbacks(tick)
        player?.let {
            runCatching { it.stop() }
            it.release()
        }
        player = null
        progress = 0f
    }

    private fun start(source: String, onDone: () -> Unit) {
        stop()
        val p = MediaPlayer()
        try {
            p.setDataSource(source)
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
        durationSec = (p.duration + 999) / 1000
        p.start()
        handler.postDelayed(tick, TICK_MS)
    }

    private companion object {
        const val TICK_MS = 250L
    }
}
