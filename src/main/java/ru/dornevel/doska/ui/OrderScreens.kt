package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.PriceBody

// Runs the request on the IO dispatcher; network failures become an ApiCallException with code 0.
private suspend inline fun <reified T> Api.call(path: String, method: String, body: String?): T =
    withContext(Dispatchers.IO) {
        try {
            val builder = Request.Builder().url(base() + path)
            if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
            // A POST without a body sends an empty JSON object.
            if (method == "POST") builder.post((body ?: "{}").toRequestBody(media)) else builder.get()
            http.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // An error body that is not an ErrorBody falls back to a generic message with
                    // the HTTP code.
                    val message = runCatching { json.decodeFromString<ErrorBody>(text).error }.getOrNull()
                    throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                }
                json.decodeFromString<T>(text)
            }
        } catch (e: ApiCallException) {
            // Rethrown as is, so a server error keeps its own message and HTTP code.
            throw e
        } catch (e: IOException) {
            throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
        }
    }

private suspend fun AppModel.updateChatPrice(
    responseId: String, min: Int, max: Int, chat: MutableState<ChatDto?>, err: MutableState<String?>
) {
    try {
        val api = api()
        val body = api.json.encodeToString(PriceBody.serializer(), PriceBody(min, min, max))
        api.call<OkDto>("/responses/$responseId/price", "POST", body)
        // The chat is reloaded only after the price update succeeds. If either call fails, only
        // err is set and chat keeps its old value.
        chat.value = api().call<ChatDto?>("/responses/$responseId", "GET", null)
    } catch (e: ApiCallException) { err.value = e.message }
}
