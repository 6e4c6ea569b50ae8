package ru.dornevel.doska.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/** Запись голосового: AAC в файл .m4a в кеше приложения. */
class VoiceCapture(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    fun isRecording(): Boolean = recorder != null

    /** Starts recording; throws when the microphone can't be opened. */
    fun start() {
        cancel()
        val out = File.createTempFile("voice_", ".m4a", context.cacheDir)
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100)
            r.setAudioEncodingBitRate(64000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            out.delete()
            throw e
        }
        recorder = r
        file = out
        startedAt = SystemClock.elapsedRealtime()
    }

    /** Ends the recording: the file and its length in ms, or null when it was too short to keep. */
    fun stop(): Pair<File, Int>? {
        val r = recorder ?: return null
        val out = file ?: return null
        val durationMs = (SystemClock.elapsedRealtime() - startedAt).toInt()
        recorder = null
        file = null
        // MediaRecorder.stop throws when no audio was captured yet.
        val saved = runCatching { r.stop() }.isSuccess
        r.release()
        if (!saved || durationMs < MIN_MS) {
            out.delete()
            return null
        }
        return out to durationMs
    }

    /** Drops the recording in progress, if any. */
    fun cancel() {
        val r = recorder ?: return
        recorder = null
        runCatching { r.stop() }
        r.release()
        file?.delete()
        file = null
    }

    private companion object {
        const val MIN_MS = 1000
    }
}
