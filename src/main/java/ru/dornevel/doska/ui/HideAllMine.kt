/*
 * Asks the server to hide all of the user's own orders, then reloads them. The POST runs on the IO
 * dispatcher with an encoded OkDto body, and it adds a bearer header only when a token is set. A
 * non-success reply becomes an ApiCallException with the server's error text or the status code,
 * and an I/O failure becomes one with code 0. A 401 logs the user out; any other ApiCallException
 * puts its message into the error state.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.Feed
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.OrderCard

internal suspend fun hideAllMine(
    model: AppModel,
    scope: CoroutineScope,
    mine: MutableState<List<OrderCard>>,
    feed: MutableState<Feed>,
    error: MutableState<String?>,
) {
    try {
        val api = model.api()
        val body = api.json.encodeToString(OkDto.serializer(), OkDto())
        withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(api.base() + "/orders/mine/hide-all")
                val token = api.token
                if (!token.isNullOrBlank()) {
                    builder.header("Authorization", "Bearer ${api.token}")
                }
                builder.post(body.toRequestBody(api.media))
                api.http.newCall(builder.build()).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        // Prefer the server's error text, fall back to the status code
                        val message =
                            runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                        throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                    }
                    // The reply is only parsed as OkDto; its value is not used.
                    api.json.decodeFromString(OkDto.serializer(), text)
                }
            } catch (exception: ApiCallException) {
                // Rethrown unchanged so the server's message and code reach the outer handler.
                throw exception
            } catch (exception: IOException) {
                throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
            }
        }
        // Runs only when the hide call returned without throwing.
        reloadMine(scope, model, mine, feed, error)
    } catch (exception: ApiCallException) {
        if (exception.code == 401) {
            model.logout()
            // After logout the error text is left unchanged.
            return
        }
        error.value = exception.message
    }
}
