package ru.dornevel.doska.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.R
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.voice.VoiceCapture
import ru.dornevel.doska.voice.VoicePlayer

// Padded content of the chat screen: order header, message list, price controls and the input row.
@Composable
private fun ChatScreenContent(
    listState: LazyListState,
    viewerId: String,
    voicePlayer: VoicePlayer,
    scope: CoroutineScope,
    context: Context,
    model: AppModel,
    chatState: MutableState<ChatDto?>,
    playingState: MutableState<String?>,
    errorState: MutableState<String?>,
    expandedImageState: MutableState<String?>,
    chatKey: String,
    priceFromState: MutableState<String>,
    priceToState: MutableState<String>,
    recorder: VoiceCapture,
    pickOrderPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recordingState: MutableState<Boolean>,
    recordingMsState: MutableIntState,
    micCancelledState: MutableState<Boolean>,
    messageTextState: MutableState<String>,
    sendingVoiceState: MutableState<Boolean>,
    uploadingPhotoState: MutableState<Boolean>,
    recordingStartState: MutableLongState,
    pad: PaddingValues,
) {
    // imePadding keeps the input row above the on-screen keyboard.
    Column(Modifier.fillMaxSize().padding(pad).imePadding()) {
        chatState.value?.let { chat ->
            if (chat.badges.isNotEmpty() || chat.rating != null) {
                Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    chat.rating?.let { Text("Рейтинг $it", style = MaterialTheme.typography.bodySmall) }
                    BadgeRow(chat.badges)
                }
            }
        }
        // The weight lets the list take all leftover height, pushing the price and input controls
        // to the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp),
            state = listState,
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Before the chat loads, or when it is null, the list is empty.
            val messages = chatState.value?.messages.orEmpty()
            // Messages are keyed by id so bubble state follows each message when the list changes.
            // Lazy lists reject duplicate keys, so ids must be unique within a chat.
            items(messages, key = { it.id }) { message ->
                MessageBubble(
                    message = message,
                    viewerId = viewerId,
                    playingId = playingState.value,
                    onVoicePlay = { id, url ->
                        if (playingState.value == id) {
                            voicePlayer.stop()
                            playingState.value = null
                        } else {
                            // The id is marked as playing before play is called, so the completion
                            // callback and the failure branch can both reset it to null
                            // afterwards.
                            playingState.value = id
                            voicePlayer.play(url, id) { playingState.value = null }
                                .onFailure {
                                    playingState.value = null
                                    // Falls back to a fixed text when the failure carries no
                                    // message.
                                    errorState.value = it.message ?: "Не удалось воспроизвести голосовое"
                                }
                        }
                    },
                    onVoiceSeek = { voicePlayer.seekTo(it) },
                    playerProgress = voicePlayer.progress,
                    playerDuration = voicePlayer.durationSec,
                    onImageOpen = { expandedImageState.value = it },
                )
            }
        }
        ErrorText(errorState.value)
        chatState.value?.let { c ->
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // When formatPriceOffer returns null, no price line is shown.
                formatPriceOffer(c.price, c.priceMin, c.priceMax, c.isFree)?.let { Text("Цена: $it", style = MaterialTheme.typography.titleSmall) }
                if (c.pensioner) {
                    Text("Заказчик — пенсионер. Можно предложить меньшую цену или помочь бесплатно.", color = muted, style = MaterialTheme.typography.bodySmall)
                }
                if (c.canAccept) {
                    BigButton("Согласен", onClick = {
                        scope.launch {
                            // On success the returned chat replaces the whole state, which also
                            // refreshes canAccept and the price text.
                            runCatching { model.acceptPriceOffer(chatKey) }
                                .onSuccess { chatState.value = it }
                                .onFailure { errorState.value = it.message }
                        }
                    })
                }
                if (c.canSetPrice) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AppField(
                            value = priceFromState.value,
                            onValueChange = { priceFromState.value = it.filter { ch -> ch.isDigit() }.take(6) },
                            label = "От, ₽",
                            modifier = Modifier.weight(1f),
                        )
                        // Same digit-only, 6-character rule as "from", so both bounds parse the
                        // same way.
                        AppField(
                            value = priceToState.value,
                            onValueChange = { priceToState.value = it.filter { ch -> ch.isDigit() }.take(6) },
                            label = "До, ₽",
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Text(
                        "Укажите фиксированную сумму или диапазон. Если «до» пусто — будет одна цена.",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    val from = priceFromState.value.toIntOrNull()
                    val to = priceToState.value.toIntOrNull()
                    // Enabled only when "from" parses and "to" is either blank or parses too. An
                    // empty "from" gives null, so the button stays off. Blank "to" means a single
                    // fixed price.
                    BigButton("Назвать цену", enabled = from != null && (priceToState.value.isBlank() || to != null), onClick = {
                        val priceFrom = priceFromState.value.toIntOrNull()
                        val priceTo = priceToState.value.toIntOrNull()
                        if (priceFrom != null) {
                            scope.launch {
                                // The server answer replaces the chat, so the price controls hide
                                // or change according to the new flags.
                                runCatching { model.setChatPrice(chatKey, priceFrom, priceTo) }
                                    .onSuccess { chatState.value = it }
                                    .onFailure { errorState.value = it.message }
                            }
                        }
                    })
                    LineButton("Помогу бесплатно", onClick = {
                        scope.launch {
                            runCatching { model.helpFree(chatKey) }
                                .onSuccess { chatState.value = it }
                                .onFailure { errorState.value = it.message }
                        }
                    })
                }
                c.closedNote?.let { Text(it, color = muted, style = MaterialTheme.typography.bodyMedium) }
                if (c.canSend) {
                    // The remaining count comes from the server. The "3" is fixed display text
                    // only.
                    if (c.chatPhotosRemaining > 0) {
                        Text("Фото в чате: осталось ${c.chatPhotosRemaining} из 3 на весь заказ", color = muted, style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text("Лимит фото в чате исчерпан (3 на заказ)", color = muted, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        if (recordingState.value) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    formatDuration(recordingMsState.intValue),
                                    style = MaterialTheme.typography.titleMedium,
                                    color = brick,
                                )
                                Text(
                                    "Отпустите, чтобы отправить",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = muted,
                                )
                            }
                            Text(
                                "Отмена",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // The flag is raised before the recording is cancelled.
                                        // The release that follows then reaches onRecordingEnd and
                                        // is swallowed instead of being sent.
                                        micCancelledState.value = true
                                        cancelRecording(recorder, recordingState, recordingMsState)
                                    }
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                                color = muted,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        } else {
                            AppField(
                                value = messageTextState.value,
                                onValueChange = { messageTextState.value = it },
                                label = "Сообщение",
                                modifier = Modifier.weight(1f),
                            )
                            // The photo picker is offered only when there is no typed text and the
                            // order still has chat photos left.
                            if (messageTextState.value.isBlank() && c.chatPhotosRemaining > 0) {
                                RoundIconButton(
                                    R.drawable.ic_photo,
                                    "Фото",
                                    enabled = !sendingVoiceState.value && !uploadingPhotoState.value,
                                    onClick = {
                                        pickOrderPhoto.launch(
                                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                        )
                                    },
                                )
                            }
                        }
                        // One slot shows either the send button or the mic. While recording, the
                        // mic stays mounted so its release can still end the recording.
                        if (!recordingState.value && messageTextState.value.isNotBlank()) {
                            SendButton(
                                enabled = !sendingVoiceState.value && !uploadingPhotoState.value,
                                onSendText = {
                                    val text = messageTextState.value
                                    scope.launch {
                                        runCatching { model.sendChatMessage(chatKey, text) }
                                            .onSuccess {
                                                chatState.value = it
                                                messageTextState.value = ""
                                            }
                                            .onFailure { errorState.value = it.message }
                                    }
                                },
                            )
                        } else {
                            // Disabled while a voice message is being sent or a photo uploaded, so
                            // the two cannot overlap.
                            HoldMicButton(
                                enabled = !sendingVoiceState.value && !uploadingPhotoState.value,
                                isRecording = recordingState.value,
                                onRecordingStart = {
                                    micCancelledState.value = false
                                    onMicPressStart(
                                        context,
                                        micPermissionLauncher,
                                        recorder,
                                        voicePlayer,
                                        recordingState,
                                        recordingStartState,
                                        recordingMsState,
                                        playingState,
                                        errorState,
                                    )
                                },
                                onRecordingEnd = {
                                    if (micCancelledState.value) {
                                        // Consumes the cancel so the next press starts clean.
                                        micCancelledState.value = false
                                    } else {
                                        stopRecordingAndSend(
                                            recorder,
                                            recordingState,
                                            recordingMsState,
                                            errorState,
                                            scope,
                                            model,
                                            chatKey,
                                            sendingVoiceState,
                                            chatState,
                                        )
                                    }
                                },
                            )
                        }
                    }
                    // The hint shows only while idle with an empty field, which is exactly when
                    // the mic button is visible.
                    if (!recordingState.value && messageTextState.value.isBlank()) {
                        Text(
                            "Удерживайте микрофон, чтобы записать голосовое",
                            color = muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
