/*
 * Performs one blocking HTTP call to the service through OkHttp and decodes a successful reply as
 * OkDto; any non-2xx status or I/O failure comes out as ApiCallException.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto

// Network failures are reported as ApiCallException with code 0.
internal fun apiPost(api: Api, path: String, method: String, body: String?): OkDto {
    try {
        val b = Request.Builder().url(api.base() + path)
        val t = api.token
        // The Authorization header is added only when the token is non-null and non-blank.
        if (!t.isNullOrBlank()) {
            b.header("Authorization", "Bearer ${api.token}")
        }
        // Any method other than exactly "POST" is sent as GET, and a null POST body becomes "{}".
        if (method == "POST") {
            b.post((body ?: "{}").toRequestBody(api.media))
        } else {
            b.get()
        }
        val resp = api.http.newCall(b.build()).execute()
        resp.use {
            val raw = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                val msg = runCatching { api.json.decodeFromString(ErrorBody.serializer(), raw).error }.getOrNull()
                // Uses the server's ErrorBody text when the body parses as one, else the status,
                // e.g. a 404 gives "Ошибка 404".
                throw ApiCallException(msg ?: "Ошибка ${it.code}", it.code)
            }
            return api.json.decodeFromString(OkDto.serializer(), raw)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
