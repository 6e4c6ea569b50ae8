package ru.dornevel.doska.ui

import java.io.IOException
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.data.AdminMarketplaceList
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

/**
 * Any method other than "POST" is sent as GET, and body is then ignored.
 */
internal suspend fun fetchAdminMarketplaceList(
    api: Api,
    path: String,
    method: String,
    body: String?,
): AdminMarketplaceList {
    // Network failures surface as a user-facing message.
    try {
        val b = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) {
            b.header("Authorization", "Bearer ${api.token}")
        }
        if (method == "POST") {
            // A null body is posted as an empty JSON object.
            b.post((body ?: "{}").toRequestBody(api.media))
        } else {
            b.get()
        }
        val resp = api.http.newCall(b.build()).execute()
        return resp.use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull()
                // Falls back to the status code when the body isn't ErrorBody JSON.
                throw ApiCallException(msg ?: "Ошибка ${it.code}", it.code)
            }
            api.json.decodeFromString<AdminMarketplaceList>(text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        // Code 0 marks that no HTTP response arrived.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}
