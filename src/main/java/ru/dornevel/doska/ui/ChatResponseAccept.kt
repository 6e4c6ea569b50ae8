/*
 * Accepts a response through the HTTP API and then reloads the chat it belongs to. Two blocking
 * OkHttp calls run in order on Dispatchers.IO: a POST to the accept path, then a GET of the
 * response. The result is written into Compose state. Transport and HTTP failures both become
 * ApiCallException, and its message lands in the error state.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto

/**
 * The chat and error states are outputs only. Neither is cleared before a call, so a stale error
 * stays after a later success.
 */
internal class ChatResponseAccept(
    private val model: AppModel,
    private val responseId: String,
    private val chat: MutableState<ChatDto?>,
    private val error: MutableState<String?>,
) {
    /**
     * If the accept POST throws, the GET is skipped and chat keeps its old value. Exceptions other
     * than ApiCallException, such as a decode failure on a successful body, reach the caller.
     */
    suspend fun accept() {
        try {
            val api = model.api()
            val path = "/responses/$responseId/accept"
            val payloadBody = api.json.encodeToString(OkDto.serializer(), OkDto())
            withContext(Dispatchers.IO) {
                val requestBuilder = Request.Builder().url(api.base() + path)
                // A null or blank token sends the request with no Authorization header.
                if (!api.token.isNullOrBlank()) {
                    requestBuilder.header("Authorization", "Bearer " + api.token)
                }
                requestBuilder.post(payloadBody.toRequestBody(api.media))
                try {
                    api.http.newCall(requestBuilder.build()).execute().use { response ->
                        val rawBody = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            // Prefer the server's error text, fall back to the status code
                            val error = runCatching {
                                api.json.decodeFromString(ErrorBody.serializer(), rawBody).error
                            }.getOrNull() ?: ("Ошибка " + response.code)
                            throw ApiCallException(error, response.code)
                        }
                        // The decoded OkDto is discarded, so this only checks that the body
                        // parses.
                        api.json.decodeFromString(OkDto.serializer(), rawBody)
                    }
                } catch (error: IOException) {
                    // Code 0 marks an unreachable service, apart from real HTTP statuses.
                    throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
                }
            }
            val responseChat = withContext(Dispatchers.IO) {
                val requestBuilder = Request.Builder().url(api.base() + "/responses/$responseId")
                if (!api.token.isNullOrBlank()) {
                    requestBuilder.header("Authorization", "Bearer " + api.token)
                }
                requestBuilder.get()
                try {
                    api.http.newCall(requestBuilder.build()).execute().use { response ->
                        val text = response.body?.string().orEmpty()
                        if (!response.isSuccessful) {
                            val error = runCatching {
                                api.json.decodeFromString(ErrorBody.serializer(), text).error
                            }.getOrNull() ?: ("Ошибка " + response.code)
                            throw ApiCallException(error, response.code)
                        }
                        // With the nullable serializer, a JSON null body gives null, which then
                        // clears chat.value.
                        api.json.decodeFromString(ChatDto.serializer().nullable, text)
                    }
                } catch (error: IOException) {
                    throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
                }
            }
            // This is reached only when both calls succeed.
            chat.value = responseChat
        } catch (e: ApiCallException) {
            error.value = e.message
        }
    }
}
