/*
 * Compresses each picked photo into a temporary file off the main thread, uploads the files as
 * marketplace documents, then refreshes the model and clears the selection. The busy flag covers
 * the whole run, and any failure ends up as a message in error.
 */
package ru.dornevel.doska.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.util.compressOrderPhoto

/** Отправка выбранных фото документов маркетплейса. */
internal suspend fun marketplaceDocsSubmit(
    context: Context,
    model: AppModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    picked: MutableState<List<Uri>>,
) {
    busy.value = true
    error.value = null
    try {
        val appCtx = context.applicationContext
        val files = mutableListOf<File>()
        try {
            withContext(Dispatchers.IO) {
                val uris = picked.value
                // One unreadable photo stops the whole batch and is rethrown as ApiCallException
                // with code 0.
                uris.mapTo(files) { uri ->
                    runCatching { compressOrderPhoto(appCtx!!, uri) }.getOrElse { e ->
                        throw ApiCallException(
                            e.message
                                ?: "Не удалось прочитать фото. Сделайте снимок камерой или выберите JPEG/PNG.",
                            0,
                        )
                    }
                }
            }
            model.api().uploadMarketplaceDocs(files)
            model.refresh()
            // The selection is cleared only after the upload and refresh succeed, so a failure
            // keeps the photos for a retry.
            picked.value = emptyList()
        } finally {
            // This runs even when compression or upload throws, deleting whichever temporary files
            // were created.
            withContext(Dispatchers.IO) { files.forEach { it.delete() } }
        }
    } catch (e: ApiCallException) {
        error.value = e.message
    } catch (e: Exception) {
        error.value = e.message ?: "Не удалось отправить документы"
    } finally {
        busy.value = false
    }
}
