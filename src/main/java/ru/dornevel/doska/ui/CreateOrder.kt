/*
 * Runs one order submission from Compose state. It reads the form fields and posts them as JSON on
 * the IO dispatcher, then attaches photos to the returned id. It calls onCreated only when both
 * steps finish. The busy flag brackets the whole run, and error receives a message from whichever
 * step throws, so callers can drive the form from these two states.
 */
package ru.dornevel.doska.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.CreateOrderBody
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.IdDto
import ru.dornevel.doska.util.compressOrderPhoto

/**
 * Создать заявку + прикрепить фото.
 *
 * Сначала `POST /orders`, затем сжатые фото загружаются к созданной заявке.
 * Временные файлы удаляются после загрузки, даже если она упала.
 */
suspend fun createOrder(
    model: AppModel,
    photoUris: SnapshotStateList<Uri>,
    onCreated: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    categoryId: MutableState<String>,
    description: MutableState<String>,
    address: MutableState<String>,
    pensioner: MutableState<Boolean>,
    context: Context,
) {
    busy.value = true
    // Cleared first so a message from an earlier attempt is not left on screen while this one
    // runs.
    error.value = null
    try {
        val api = model.api()
        val body = CreateOrderBody(
            categoryId.value,
            description.value,
            address.value,
            pensioner.value,
        )
        val payload = api.json.encodeToString(CreateOrderBody.serializer(), body)
        // The blocking execute call runs off the main thread, and the decoded IdDto it returns
        // supplies the order id for the photo upload.
        val created = withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(api.base() + "/orders")
                val token = api.token
                if (token != null && !token.isBlank()) {
                    builder.header("Authorization", "Bearer " + api.token)
                }
                builder.post(payload.toRequestBody(api.media))
                // use closes the response whether decoding succeeds or throws.
                api.http.newCall(builder.build()).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        // Сообщение сервера, если тело ошибки удалось разобрать.
                        val message = runCatching {
                            api.json.decodeFromString(ErrorBody.serializer(), text).error
                        }.getOrNull()
                        // If the body is not valid ErrorBody JSON, runCatching yields null and the
                        // text falls back to the status, so a 500 with an HTML page gives "Ошибка
                        // 500".
                        throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                    }
                    api.json.decodeFromString(IdDto.serializer(), text)
                }
            } catch (e: ApiCallException) {
                // Rethrown unchanged so the IOException branch below cannot replace the server's
                // message.
                throw e
            } catch (e: IOException) {
                // Code 0 marks a failure where no HTTP status was received at all.
                throw ApiCallException(
                    "Служба не отвечает. Проверьте, что она запущена, а адрес верный.",
                    0,
                )
            }
        }
        if (photoUris.isNotEmpty()) {
            val files = mutableListOf<File>()
            try {
                // Compressing inside the try deletes the copies already made when a later photo fails.
                photoUris.mapTo(files) { compressOrderPhoto(context, it) }
                // If this upload throws, the order already exists on the server, but onCreated is
                // skipped and the error is shown instead.
                model.api().uploadOrderPhotos(created.id, files)
            } finally {
                files.forEach { it.delete() }
            }
        }
        onCreated()
    } catch (e: ApiCallException) {
        error.value = e.message
    } catch (e: Exception) {
        // Other exceptions, from compression for example, show this fallback text only when they
        // carry no message of their own.
        error.value = e.message ?: "Не удалось приложить фото"
    } finally {
        // Reset in finally so the form becomes usable again after success or any caught failure.
        busy.value = false
    }
}
