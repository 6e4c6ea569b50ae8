package ru.dornevel.doska.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.util.compressOrderPhoto

/**
 * Shows progress through sendingPhoto, uploads the compressed photo, then reloads the chat so it
 * includes the new photo.
 */
private suspend fun uploadChatPhoto(context: Context, uri: Uri, model: AppModel, responseId: String, sendingPhoto: MutableState<Boolean>, chat: MutableState<ChatDto?>, error: MutableState<String?>) {
    sendingPhoto.value = true
    try {
        val file = compressOrderPhoto(context, uri)
        try {
            model.api().uploadChatPhoto(responseId, file)
            val detail = model.api().get<ChatDto?>("/responses/$responseId")
            chat.value = detail
        } finally {
            // The compressed copy is removed whether the upload succeeds or fails.
            file.delete()
        }
    } catch (e: ApiCallException) {
        error.value = e.message
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось отправить фото"
    } finally {
        // Cleared on every path, including errors.
        sendingPhoto.value = false
    }
}
