/*
 * Sends one HTTP request and decodes a successful reply as a JSON array of OrderCard. It follows
 * the same steps as the feed request: base address plus path, an optional bearer token, and POST
 * or GET. An HTTP error status or an IOException becomes ApiCallException.
 */
package ru.dornevel.doska.ui

import java.io.IOException

import kotlinx.serialization.builtins.ListSerializer

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OrderCard

private suspend fun fetchOrders(api: Api, path: String, method: String, body: String?): List<OrderCard> = try {
    val req = Request.Builder()
        .url(api.base() + path)
        .apply {
            // The header is added only when the token is non-null and not blank, so an empty token
            // sends an unauthenticated request.
            if (!api.token.isNullOrBlank()) header("Authorization", "Bearer ${api.token}")
            if (method == "POST") post((body ?: "{}").toRequestBody(api.media)) else get()
        }
        .build()
    api.http.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            val msg = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                ?: "Ошибка ${resp.code}"
            throw ApiCallException(msg, resp.code)
        }
        // An empty reply body becomes "" here, so decoding fails with a serialization error rather
        // than an ApiCallException.
        api.json.decodeFromString(ListSerializer(OrderCard.serializer()), text)
    }
} catch (e: ApiCallException) {
    // Rethrown as is, so the HTTP error message and status code built above reach the caller
    // unchanged.
    throw e
} catch (e: IOException) {
    // Network failures mean the service could not be reached
    throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
}
