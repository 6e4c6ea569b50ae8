/*
 * Fetches the admin calls list over HTTP and decodes it into AdminCalls. The constructor fixes the
 * path, the method and an optional body. Each invoke builds and runs a new blocking OkHttp call on
 * the IO dispatcher, using the base address, token, client, media type and JSON codec held by the
 * shared Api. Failures reach the caller as ApiCallException.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.AdminCalls
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

/** Загрузчик списка звонков для админ-вкладки. */
internal class AdminCallsLoader(
    private val api: Api,
    private val path: String,
    private val method: String,
    private val body: String?,
) {
    suspend operator fun invoke(): AdminCalls = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(api.base() + path)
            api.token?.takeIf { it.isNotBlank() }?.let { req.header("Authorization", "Bearer ${api.token}") }
            // Any method other than exactly "POST" goes out as GET and ignores body; a POST with a
            // null body sends "{}".
            if (method == "POST") req.post((body ?: "{}").toRequestBody(api.media)) else req.get()
            api.http.newCall(req.build()).execute().use { r ->
                val text = r.body?.string().orEmpty()
                if (!r.isSuccessful) {
                    val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }
                        .getOrNull() ?: "Ошибка ${r.code}"
                    throw ApiCallException(msg, r.code)
                }
                api.json.decodeFromString<AdminCalls>(text)
            }
        } catch (e: ApiCallException) {
            throw e
        } catch (e: IOException) {
            // Code 0 marks a transport failure that has no HTTP status, as opposed to server
            // errors that carry r.code.
            throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
        }
    }
}
