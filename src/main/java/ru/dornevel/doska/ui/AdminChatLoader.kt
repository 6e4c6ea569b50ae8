/*
 * Loads one admin chat the same way as the other admin loaders: a blocking request on the IO
 * dispatcher, built from the shared Api and the path, method and body fixed at construction. A
 * successful response becomes an AdminChatDetail or null, and every HTTP or network failure
 * becomes ApiCallException.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.AdminChatDetail
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

/** Загрузчик одного чата для админ-вкладки; ответ может быть пустым (null). */
internal class AdminChatLoader(
    private val api: Api,
    private val path: String,
    private val method: String,
    private val body: String?,
) {
    suspend operator fun invoke(): AdminChatDetail? = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(api.base() + path)
            // The Authorization header is added only when the token is non-null and not blank, so
            // a blank token sends no header.
            api.token?.takeIf { it.isNotBlank() }?.let { req.header("Authorization", "Bearer ${api.token}") }
            if (method == "POST") req.post((body ?: "{}").toRequestBody(api.media)) else req.get()
            api.http.newCall(req.build()).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) {
                    // The server's message is used when the body decodes as ErrorBody with an
                    // error value; otherwise, for example a 502 that returns an HTML page, the
                    // message becomes "Ошибка 502".
                    val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }
                        .getOrNull() ?: "Ошибка ${r.code}"
                    throw ApiCallException(msg, r.code)
                }
                // Decoding into a nullable type lets a JSON null body produce null instead of
                // failing.
                api.json.decodeFromString<AdminChatDetail?>(text)
            }
        } catch (e: ApiCallException) {
            throw e
        } catch (e: IOException) {
            throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
        }
    }
}
