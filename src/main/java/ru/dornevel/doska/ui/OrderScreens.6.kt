package ru.dornevel.doska.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.MessageDto
import ru.dornevel.doska.notify.ActiveScreenTracker
import ru.dornevel.doska.voice.VoiceCapture
import ru.dornevel.doska.voice.VoicePlayer

@Composable
fun ChatScreen(
    model: AppModel,
    responseId: String,
    onBack: () -> Unit,
) {
    var chat by remember { mutableStateOf<ChatDto?>(null) }
    var text by remember { mutableStateOf("") }
    var pendingText by remember { mutableStateOf("") }
    var caption by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var recording by remember { mutableStateOf(false) }
    var recordStartedAt by remember { mutableLongStateOf(0L) }
    var recordElapsedMs by remember { mutableIntStateOf(0) }
    var playbackKey by remember { mutableStateOf<String?>(null) }
    var sendingVoice by remember { mutableStateOf(false) }
    var uploadingImage by remember { mutableStateOf(false) }
    var actionMsg by remember { mutableStateOf<MessageDto?>(null) }
    var showPermissionHint by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val meId = model.me?.id

    val context = LocalContext.current
    val capture = remember { VoiceCapture(context) }
    val player = remember { VoicePlayer() }

    // Only the sender may delete. With no signed-in user (meId null), nothing is deletable.
    fun canDeleteMessage(m: MessageDto): Boolean = meId != null && m.senderId == meId

    // Stops the recorder, uploads the clip and reloads the chat.
    fun stopRecordingAndSend() {
        capture.stopRecordingAndSend(
            scope = scope,
            api = model.api(),
            responseId = responseId,
            onSending = { sendingVoice = it },
            onDone = { err ->
                recording = false
                recordElapsedMs = 0
                err?.let { error = it } ?: run {
                    // The chat is reloaded only when the upload reported no error.
                    scope.launch {
                        try {
                            chat = model.api().get("/responses/$responseId")
                        } catch (e: ApiCallException) {
                            if (e.code == 401) model.logout() else error = e.message
                        }
                    }
                }
            },
        )
    }

    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            uploadingImage = true
            try {
                model.api().postImage(postImageUrl(responseId), context, uri)
                chat = model.api().get("/responses/$responseId")
            } catch (e: ApiCallException) {
                if (e.code == 401) model.logout() else error = e.message
            } catch (e: Exception) {
                error = e.message ?: "Не удалось отправить фото"
            } finally {
                uploadingImage = false
            }
        }
    }

    DisposableEffect(responseId) {
        ActiveScreenTracker.openResponseId = responseId
        onDispose {
            // Clear the tracker only if it still holds this chat's id, so a chat screen for
            // another response that has already registered itself is not reset.
            if (ActiveScreenTracker.openResponseId == responseId) {
                ActiveScreenTracker.openResponseId = null
            }
            // Leaving the screen or switching response drops any unfinished recording and stops
            // playback.
            capture.cancel()
            player.stop()
        }
    }

    // Ticks the recording timer and sends the clip once it reaches one minute.
    LaunchedEffect(recording, recordStartedAt) {
        // The effect is keyed on both values: stopping cancels the loop, and a new recordStartedAt
        // restarts it for the new clip.
        if (!recording) return@LaunchedEffect
        while (true) {
            // Elapsed time comes from the wall clock rather than from counting ticks. A clock
            // moved backwards gives a negative value, which is clamped to 0. Example: started at
            // 1_000, now 61_200 gives 60_200 ms, which passes the one-minute limit.
            val elapsed = (System.currentTimeMillis() - recordStartedAt).toInt().coerceAtLeast(0)
            recordElapsedMs = elapsed
            // The check runs every 200 ms, so an auto-send fires at most about 200 ms after the
            // 60_000 ms mark.
            if (elapsed >= 60_000) {
                stopRecordingAndSend()
                break
            }
            delay(200)
        }
    }

    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) error = "Нужен доступ к микрофону"
        else error = "Удерживайте микрофон, чтобы записать"
    }

    // Reloads the chat every three seconds.
    LaunchedEffect(responseId) {
        while (true) {
            try {
                chat = model.api().get<ChatDto>("/responses/$responseId")
                // A successful poll clears the banner, but not while recording or uploading a
                // voice clip, so messages from that flow stay visible.
                if (!recording && !sendingVoice) error = null
            } catch (e: ApiCallException) {
                // A 401 logs out and ends polling for good. Any other failure is shown and polling
                // carries on.
                if (e.code == 401) {
                    model.logout()
                    return@LaunchedEffect
                }
                error = e.message
            }
            delay(3000)
        }
    }

    // Keyed on the message count, so the list scrolls to the newest item only when messages are
    // added or removed, not on every poll. An empty or unloaded chat is skipped.
    LaunchedEffect(chat?.messages?.size) {
        val n = chat?.messages?.size ?: 0
        if (n > 0) listState.animateScrollToItem(n - 1)
    }

    actionMsg?.let { m ->
        val canDeleteMsg = canDeleteMessage(m)
        // Copy is offered only for text messages with non-blank text.
        val canCopy = m.kind == "text" && m.text.isNotBlank()
        AlertDialog(
            onDismissRequest = { actionMsg = null },
            confirmButton = {
                TextButton(onClick = { actionMsg = null }) { Text("Отмена") }
            },
            title = { Text("Сообщение") },
            text = {
                Column {
                    if (canCopy) {
                        TextButton(onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", m.text))
                            actionMsg = null
                        }) { Text("Копировать") }
                    }
                    if (canDeleteMsg) {
                        TextButton(onClick = {
                            val id = m.id
                            actionMsg = null
                            scope.launch {
                                try {
                                    model.api().delete("/messages/$id")
                                    // If the deleted message was the one playing, playback stops
                                    // so the player does not hold a message that is gone. Keys are
                                    // compared as id strings.
                                    if (playbackKey == id.toString()) {
                                        player.stop()
                                        playbackKey = null
                                    }
                                    chat = model.api().get("/responses/$responseId")
                                } catch (e: ApiCallException) {
                                    if (e.code == 401) model.logout() else error = e.message
                                } catch (e: Exception) {
                                    error = e.message ?: "Не удалось удалить"
                                }
                            }
                        }) { Text("Удалить") }
                    }
                }
            },
        )
    }

    Scaffold(
        topBar = {
            DoskaTopBar(
                title = chat?.client?.let { "Чат с «${it.name}»" } ?: "Чат",
                onBack = onBack,
            )
        },
        containerColor = Paper,
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            error?.let { msg ->
                Surface(color = ErrorContainer) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(msg, Modifier.weight(1f), color = OnErrorContainer)
                        TextButton(onClick = {
                            error = null
                            scope.launch {
                                try {
                                    chat = model.api().get("/responses/$responseId")
                                } catch (e: ApiCallException) {
                                    if (e.code == 401) model.logout() else error = e.message
                                }
                            }
                        }) { Text("Повторить") }
                    }
                }
            }
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keying items by message id keeps each row tied to its message across the
                // three-second reloads.
                items(chat?.messages.orEmpty(), key = { it.id }) { m ->
                    Column(Modifier.combinedClickable(onClick = {}, onLongClick = { actionMsg = m })) {
                        ChatMessageBubble(
                            message = m,
                            responseId = responseId,
                            isOwn = m.senderId == meId,
                            imageUrl = fileUrl(m.imagePath, ORDER_IMAGE_WIDTH),
                            isPlaying = playbackKey == m.id.toString(),
                            onTogglePlay = {
                                playbackKey = player.togglePlayPause(m, model.token)
                            },
                        )
                    }
                }
            }
            val dto = chat
            // Until the first load succeeds, act is null. The composer then gets canWrite false
            // and streamBlocked true, so nothing can be sent.
            val act = dto?.let { chatInputActivity(status = it.status, chatId = it.chatId) }
            ChatComposer(
                canWrite = act?.canWrite == true,
                streamBlocked = act?.streamBlocked ?: true,
                fileToolbar = false,
                text = text,
                pendingText = pendingText,
                onTextChange = { text = it },
                onPendingTextConsumed = { pendingText = "" },
                caption = caption,
                onCaptionChange = { caption = it },
                recording = recording,
                recordElapsedMs = recordElapsedMs,
                sendingVoice = sendingVoice,
                uploadingImage = uploadingImage,
                showPermissionHint = showPermissionHint,
                onAttachClick = {
                    pickMedia.launch(
                        androidx.activity.result.PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                },
                onSendText = {
                    if (text.isNotBlank()) {
                        scope.launch {
                            try {
                                model.api().postSimple("/responses/$responseId/message", hashMapOf("text" to text))
                                // The draft is cleared only after the post succeeds, so a failed
                                // send keeps the user's text.
                                text = ""
                                chat = model.api().get("/responses/$responseId")
                            } catch (e: ApiCallException) {
                                if (e.code == 401) model.logout() else error = e.message
                            }
                        }
                    }
                },
                onStartRecording = {
                    actionMsg = null
                    player.stop()
                    playbackKey = null
                    if (!capture.hasMicPermission()) {
                        // Without the microphone permission, recording does not start. The grant
                        // callback then asks the user to hold the button again.
                        showPermissionHint = true
                        micPerm.launch(android.Manifest.permission.RECORD_AUDIO)
                    } else {
                        // State is set before startRecording so the timer effect starts from this
                        // moment. If starting throws, it is rolled back and the recorder is
                        // cancelled.
                        recording = true
                        recordStartedAt = System.currentTimeMillis()
                        recordElapsedMs = 0
                        error = null
                        try {
                            capture.startRecording()
                        } catch (e: Exception) {
                            recording = false
                            capture.cancel()
                            error = e.message ?: "Не удалось начать запись"
                        }
                    }
                },
                onStopRecording = {
                    stopRecordingAndSend()
                },
                onCancelRecording = {
                    recording = false
                    capture.cancel()
                },
            )
        }
    }
}
