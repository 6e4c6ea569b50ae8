/*
 * Follows the same request steps as requestOkDto, but decodes a successful body as a nullable
 * AdminSupportDetail; the call blocks, so callers run it off the main thread, as
 * submitSupportReply does with Dispatchers.IO.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.serialization.builtins.nullable
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.AdminSupportDetail
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

internal suspend fun requestSupportDetail(
    api: Api,
    path: String,
    method: String,
    body: String?,
): AdminSupportDetail? =
    try {
        val builder = Request.Builder().url(api.base() + path)
        // The header is added only for a non-blank token; otherwise the request goes out without
        // authorization.
        if (!api.token.isNullOrBlank()) builder.header("Authorization", "Bearer ${api.token}")
        if (method == "POST") {
            builder.post((body ?: "{}").toRequestBody(api.media))
        } else {
            builder.get()
        }
        api.http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                val error = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                throw ApiCallException(error ?: "Ошибка ${response.code}", response.code)
            }
            // The nullable serializer lets a JSON null body decode to null, which callers store as
            // no detail.
            api.json.decodeFromString(AdminSupportDetail.serializer().nullable, text)
        }
    } catch (e: ApiCallException) {
        // Listed first so an ApiCallException thrown above passes out unchanged.
        throw e
    } catch (_: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
