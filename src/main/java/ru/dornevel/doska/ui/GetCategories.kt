/*
 * Runs one blocking HTTP call on the IO dispatcher and decodes the JSON reply as a list of
 * categories. Server errors and network failures both reach the caller as ApiCallException.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.CategoryDto
import ru.dornevel.doska.data.ErrorBody

suspend fun getCategories(api: Api, path: String, method: String, body: String?): List<CategoryDto> = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder().url("${api.base()}$path").apply {
            if (!api.token.isNullOrBlank()) header("Authorization", "Bearer ${api.token}")
            // Only the exact string "POST" sends a body, which defaults to an empty JSON object
            // when body is null; any other method becomes a GET.
            if (method == "POST") post((body ?: "{}").toRequestBody(api.media)) else get()
        }.build()
        api.http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // Uses the error field if the reply parses as ErrorBody; otherwise it builds a generic
            // message with the status code, e.g. 503.
            if (!response.isSuccessful) throw ApiCallException(runCatching { api.json.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()?.error ?: "Ошибка ${response.code}", response.code)
            api.json.decodeFromString(ListSerializer(CategoryDto.serializer()), text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        // A network failure has no HTTP status, so code 0 marks it.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
