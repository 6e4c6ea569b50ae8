/*
 * Loads the admin review queue and publishes it into Compose state. adminQueuePageLoad launches a
 * coroutine in the caller's scope that calls requestAdminQueue. That call runs a blocking OkHttp
 * request on the IO dispatcher and decodes an AdminQueue. On success the queue is stored and any
 * previous error is cleared. On failure, the exception's adminText is written through
 * adminQueuePageSetError.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.AdminQueue
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

private suspend fun requestAdminQueue(
    api: Api,
    path: String,
    method: String,
    body: String?,
): AdminQueue = withContext(Dispatchers.IO) {
    val request = Request.Builder().url(api.base() + path).apply {
        if (!api.token.isNullOrBlank()) header("Authorization", "Bearer ${api.token}")
        // Only the exact string "POST" sends a body, with a null body becoming "{}"; any other
        // method string issues a GET.
        if (method == "POST") post((body ?: "{}").toRequestBody(api.media)) else get()
    }.build()
    try {
        api.http.newCall(request).execute().use {
            // A missing body reads as empty text, so a successful reply without JSON fails in
            // decoding, not here.
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // When the error body cannot be parsed as ErrorBody, the HTTP status supplies the
                // message instead.
                val message = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull() ?: "Ошибка ${it.code}"
                throw ApiCallException(message, it.code)
            }
            api.json.decodeFromString<AdminQueue>(text)
        }
    } catch (e: ApiCallException) {
        // Server-reported errors pass through; only transport failures become the "unreachable" message.
        throw e
    } catch (e: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}

/** Перечитывает очередь проверок (исполнители и переводы); ошибка уходит в error. */
internal fun adminQueuePageLoad(
    scope: CoroutineScope,
    model: AppModel,
    queue: MutableState<AdminQueue?>,
    error: MutableState<String?>,
) {
    // The old queue value is kept while loading and after a failure; only success replaces it.
    scope.launch {
        runCatching { requestAdminQueue(model.api(), "/admin/queue", "GET", null) }
            .onSuccess { queue.value = it; error.value = null }
            .onFailure { adminQueuePageSetError(error, it.adminText(model)) }
    }
}

/**
 * Single write point for the page's error text.
 */
internal fun adminQueuePageSetError(error: MutableState<String?>, text: String) {
    error.value = text
}
