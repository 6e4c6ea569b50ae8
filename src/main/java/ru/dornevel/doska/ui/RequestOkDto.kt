/*
 * Sends one blocking HTTP call to the API's base address plus path and decodes a successful body
 * as OkDto; every failure leaves as ApiCallException, so callers catch one type.
 */
package ru.dornevel.doska.ui

import java.io.IOException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto

internal suspend fun requestOkDto(
    api: Api,
    path: String,
    method: String,
    body: String?,
): OkDto =
    try {
        val builder = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) builder.header("Authorization", "Bearer ${api.token}")
        if (method == "POST") {
            // A POST with a null body sends "{}"; any method other than "POST" is sent as GET.
            builder.post((body ?: "{}").toRequestBody(api.media))
        } else {
            builder.get()
        }
        api.http.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // If the body isn't ErrorBody JSON, such as an HTML 502 page, the message falls
                // back to "Ошибка 502".
                val error = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                throw ApiCallException(error ?: "Ошибка ${response.code}", response.code)
            }
            api.json.decodeFromString(OkDto.serializer(), text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (_: IOException) {
        // Code 0 marks that no HTTP response arrived.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
