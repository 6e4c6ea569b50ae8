/*
 * Follows the same request flow as getCategories, but decodes the reply into a nullable ChatDto,
 * so a literal JSON null body yields null rather than an error.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.ErrorBody

suspend fun getChatDto(api: Api, path: String, method: String, body: String?): ChatDto? = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder().url("${api.base()}$path").apply {
            if (!api.token.isNullOrBlank()) header("Authorization", "Bearer ${api.token}")
            if (method == "POST") post((body ?: "{}").toRequestBody(api.media)) else get()
        }.build()
        api.http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiCallException(runCatching { api.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()?.error ?: "Ошибка ${response.code}", response.code)
            // A successful reply with an empty body fails to decode here, and neither catch below
            // converts that decoding exception.
            api.json.decodeFromString(ChatDto.serializer().nullable, text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        // Status 0 tells callers that no HTTP response was received, for example after a refused
        // connection or a timeout.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
