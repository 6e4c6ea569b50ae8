package ru.dornevel.doska.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.MessageDto
import ru.dornevel.doska.voice.VoiceCapture
import ru.dornevel.doska.voice.VoicePlayer

private fun readChat(`$this$readChat`: MutableState<ChatDto?>): ChatDto? {
    return `$this$readChat`.value
}

private fun readDraft(`$this$readDraft`: MutableState<String>): String {
    return `$this$readDraft`.value
}

private fun readMessageText(`$this$readMessageText`: MutableState<String>): String {
    return `$this$readMessageText`.value
}

private fun readErrorText(`$this$readErrorText`: MutableState<String?>): String? {
    return `$this$readErrorText`.value
}

private fun readError(`$this$readError`: MutableState<String?>): String? {
    return `$this$readError`.value
}

private fun readRecording(`$this$readRecording`: MutableState<Boolean>): Boolean {
    return `$this$readRecording`.value
}

private fun setRecording(`$this$setRecording`: MutableState<Boolean>, `value`: Boolean) {
    `$this$setRecording`.value = `value`
}

private fun readRecordStart(`$this$readRecordStart`: MutableLongState): Long {
    return `$this$readRecordStart`.longValue
}

private fun readRecordSeconds(`$this$readRecordSeconds`: MutableIntState): Int {
    return `$this$readRecordSeconds`.intValue
}

internal fun readStatus(`$this$readStatus`: MutableState<String?>): String? {
    return `$this$readStatus`.value
}

private fun readSending(`$this$readSending`: MutableState<Boolean>): Boolean {
    return `$this$readSending`.value
}

private fun setSending(`$this$setSending`: MutableState<Boolean>, `value`: Boolean) {
    `$this$setSending`.value = `value`
}

private fun readMenuOpen(`$this$readMenuOpen`: MutableState<Boolean>): Boolean {
    return `$this$readMenuOpen`.value
}

internal fun setMenuOpen(`$this$setMenuOpen`: MutableState<Boolean>, `value`: Boolean) {
    `$this$setMenuOpen`.value = `value`
}

private fun readActionMessage(`$this$readActionMessage`: MutableState<MessageDto?>): MessageDto? {
    return `$this$readActionMessage`.value
}

private fun readEditing(`$this$readEditing`: MutableState<Boolean>): Boolean {
    return `$this$readEditing`.value
}

private fun setEditing(`$this$setEditing`: MutableState<Boolean>, `value`: Boolean) {
    `$this$setEditing`.value = `value`
}

private fun onPhotoPicked(
    scope: CoroutineScope,
    context: Context,
    model: AppModel,
    responseId: String,
    sendingState: MutableState<Boolean>,
    chatState: MutableState<ChatDto?>,
    errorState: MutableState<String?>,
    uri: Uri?
) {
    // A null uri means the picker was closed without a choice, so nothing is uploaded.
    if (uri == null) return
    scope.launch {
        uploadPhoto(context, uri, model, responseId, sendingState, chatState, errorState)
    }
}

private fun uploadVoiceFile(
    scope: CoroutineScope,
    model: AppModel,
    responseId: String,
    sendingState: MutableState<Boolean>,
    chatState: MutableState<ChatDto?>,
    errorState: MutableState<String?>,
    file: File,
    durationMs: Int
) {
    scope.launch {
        // The sending flag covers both the upload and the chat reload. It is cleared in finally,
        // so a failed upload cannot leave it stuck on.
        setSending(sendingState, true)
        try {
            model.api().uploadVoice(responseId, file, durationMs)
            file.delete()
            // Reload the chat so the uploaded voice message shows up
            setChat(chatState, model.api().get<ChatDto>("/responses/$responseId"))
        } catch (e: ApiCallException) {
            setError(errorState, e.message)
            // The local recording is deleted after an API failure as well as after success, so a
            // failed clip is not kept for a retry.
            file.delete()
        } finally {
            setSending(sendingState, false)
        }
    }
}

private fun stopRecordingAndSend(
    voiceCapture: VoiceCapture,
    recording: MutableState<Boolean>,
    recSeconds: MutableIntState,
    errorState: MutableState<String?>,
    localScope: CoroutineScope,
    appModel: AppModel,
    responseId: String,
    sendingState: MutableState<Boolean>,
    chatState: MutableState<ChatDto?>
) {
    // Stop goes ahead if either the recorder or the UI flag says recording, so a flag left out of
    // step with the recorder is still reset here.
    if (!voiceCapture.isRecording() && !recording.value) return

    val result = voiceCapture.stop()
    // Both UI flags are cleared before the null check, so a rejected clip still leaves the
    // recording state off.
    recording.value = false
    recSeconds.value = 0

    // A null stop result is reported as a too-short recording, and nothing is uploaded.
    if (result == null) {
        errorState.value = "Слишком короткая запись — удерживайте дольше"
        return
    }
    val (file, durationMs) = result
    uploadVoiceFile(
        localScope,
        appModel,
        responseId,
        sendingState,
        chatState,
        errorState,
        file,
        durationMs
    )
}

private fun cancelRecording(
    voiceCapture: VoiceCapture,
    recording: MutableState<Boolean>,
    recSeconds: MutableIntState
) {
    // Unlike stopRecordingAndSend, this discards the capture and never uploads.
    voiceCapture.cancel()
    recording.value = false
    recSeconds.value = 0
}

private fun beginCapture(
    capture: VoiceCapture,
    player: VoicePlayer,
    recording: MutableState<Boolean>,
    recordStart: MutableLongState,
    recordSeconds: MutableIntState,
    statusState: MutableState<String?>,
    errorState: MutableState<String?>
) {
    // This guards against a second start while a capture is running or the UI still shows one.
    if (capture.isRecording() || readRecording(recording)) {
        return
    }
    try {
        capture.start()
        setRecordStartTime(recordStart, System.currentTimeMillis())
        setRecordSeconds(recordSeconds, 0)
        setRecording(recording, true)
        // Playback is stopped only after capture has started.
        player.stop()
        setStatus(statusState, null)
        setError(errorState, null)
    } catch (exception: Exception) {
        setError(errorState, "Не удалось начать запись")
        // Cancelling discards any partly started capture, so the next press can begin fresh.
        capture.cancel()
        setRecording(recording, false)
    }
}

private fun onMicPressStart(
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    capture: VoiceCapture,
    player: VoicePlayer,
    recording: MutableState<Boolean>,
    recordStart: MutableLongState,
    recordSeconds: MutableIntState,
    statusState: MutableState<String?>,
    errorState: MutableState<String?>
) {
    // 0 is PackageManager.PERMISSION_GRANTED. Without it, this press only asks for permission and
    // does not start recording.
    if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == 0) {
        beginCapture(
            capture,
            player,
            recording,
            recordStart,
            recordSeconds,
            statusState,
            errorState
        )
        return
    }
    micPermission.launch("android.permission.RECORD_AUDIO")
}

// Own messages can be deleted within 3 minutes after sending
private fun canDeleteMessage(currentUserId: String, message: MessageDto): Boolean {
    if (message.senderId != currentUserId) return false
    if (message.kind == "deleted") return false
    // createdAt must be epoch milliseconds, like currentTimeMillis. The bound is inclusive: a
    // message sent exactly 180000 ms ago can still be deleted, but one sent 180001 ms ago cannot.
    return System.currentTimeMillis() - message.createdAt <= 180000L
}

// The actions menu opens for own messages and for others' text messages
internal fun openMessageActions(
    currentUserId: String,
    menuMsg: MutableState<MessageDto?>,
    msg: MessageDto
) {
    // System messages and deleted ones never get a menu. Others' non-text messages, such as voice
    // or photo, are excluded too.
    if (msg.kind != "deleted" && msg.senderId != "system" &&
        (msg.senderId == currentUserId || msg.kind == "text")
    ) {
        setActionMessage(menuMsg, msg)
    }
}
