/*
 * Sends a chat message, then reloads the chat into Compose state. sendMessageAndReload posts
 * through call, clears the input only after the post succeeds, then fetches the chat again. call
 * runs on the IO dispatcher and turns HTTP error statuses and IOExceptions into ApiCallException,
 * which the sender copies into errorState; other exceptions, such as decoding failures, propagate.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.TextBody
import java.io.IOException

internal suspend fun sendMessageAndReload(
    model: AppModel,
    responseId: String,
    outgoing: String,
    textState: MutableState<String>,
    chatState: MutableState<ChatDto?>,
    errorState: MutableState<String?>,
) {
    try {
        val api = model.api()
        val body = api.json.encodeToString(TextBody(outgoing))
        // The OkDto result is discarded; if this throws, the text is kept and no reload happens.
        call<OkDto>(api, "/responses/$responseId/messages", "POST", body)
        textState.value = ""
        // If the reload fails, the text is already cleared and only errorState shows the error.
        chatState.value = call<ChatDto>(model.api(), "/responses/$responseId", "GET", null)
    } catch (e: ApiCallException) {
        errorState.value = e.message
    }
}

/**
 * Выполняет запрос к службе на IO-диспетчере и разбирает ответ как [T].
 * Ошибка HTTP становится [ApiCallException] с текстом из тела ответа,
 * сбой связи — [ApiCallException] с кодом 0.
 */
private suspend inline fun <reified T> call(api: Api, path: String, method: String, body: String?): T =
    withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer ${api.token}")
        }
        if (method == "POST") {
            // A POST with a null body sends the empty JSON object.
            builder.post((body ?: "{}").toRequestBody(api.media))
        } else {
            builder.get()
        }
        try {
            api.http.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // Uses the server's ErrorBody text if the body parses, else a message with the
                    // status code, such as 404.
                    val message = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull()
                    throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                }
                api.json.decodeFromString<T>(text)
            }
        } catch (e: ApiCallException) {
            // HTTP errors from above pass through unchanged, keeping their status code.
            throw e
        } catch (e: IOException) {
            throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
        }
    }
