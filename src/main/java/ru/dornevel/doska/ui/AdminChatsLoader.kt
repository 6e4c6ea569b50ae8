/*
 * Requests the admin chats list and decodes the successful body into AdminChats. Each call builds
 * a request from the Api base address plus path and adds a bearer token when there is one. It then
 * runs the request synchronously on the IO dispatcher. Non-2xx responses and network errors are
 * both reported as ApiCallException.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.AdminChats
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

/** Загрузчик списка чатов для админ-вкладки. */
internal class AdminChatsLoader(
    private val api: Api,
    private val path: String,
    private val method: String,
    private val body: String?,
) {
    suspend operator fun invoke(): AdminChats = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(api.base() + path)
            api.token?.takeIf { it.isNotBlank() }?.let { req.header("Authorization", "Bearer ${api.token}") }
            if (method == "POST") req.post((body ?: "{}").toRequestBody(api.media)) else req.get()
            // use closes the response once the body has been read as a string, and a missing body
            // counts as empty text.
            api.http.newCall(req.build()).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) {
                    val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }
                        .getOrNull() ?: "Ошибка ${r.code}"
                    throw ApiCallException(msg, r.code)
                }
                api.json.decodeFromString<AdminChats>(text)
            }
        } catch (e: ApiCallException) {
            // An ApiCallException raised inside the try passes through unchanged. Only IOException
            // is replaced by the generic message, so JSON decoding errors propagate as they are.
            throw e
        } catch (e: IOException) {
            throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
        }
    }
}
