/*
 * Performs the admin overview request on the IO dispatcher and decodes the reply as a nullable
 * AdminOverview. A bearer header is added only when a token is set. Both HTTP errors and network
 * failures reach callers as ApiCallException.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.AdminOverview
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

/** Запрашивает сводку для админа. Ошибки HTTP и сети превращаются в ApiCallException. */
suspend fun getAdminOverview(api: Api, path: String, method: String, body: String?): AdminOverview? {
    return withContext(Dispatchers.IO) {
        try {
            val b = Request.Builder().url(api.base() + path)
            if (!api.token.isNullOrBlank()) b.header("Authorization", "Bearer ${api.token}")
            // Any method other than "POST" becomes a GET and ignores body; a POST with a null body
            // sends "{}".
            if (method == "POST") b.post((body ?: "{}").toRequestBody(api.media)) else b.get()
            api.http.newCall(b.build()).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // Uses the JSON "error" field when it parses; otherwise, for example, a 503
                    // gives "Ошибка 503".
                    val msg = runCatching { api.json.decodeFromString(ErrorBody.serializer(), raw).error }.getOrNull()
                    throw ApiCallException(msg ?: "Ошибка ${resp.code}", resp.code)
                }
                api.json.decodeFromString(AdminOverview.serializer().nullable, raw)
            }
        } catch (e: IOException) {
            // Code 0 marks a failure with no HTTP status.
            throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
        }
    }
}
