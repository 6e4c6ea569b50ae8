/*
 * Asks the server to hide one order, then calls reloadMine with the caller's state holders; only
 * the network call runs on Dispatchers.IO, so the suspending caller's thread is not blocked.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.Feed
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.OrderCard

// Скрыть заказ на сервере и перезагрузить список моих заказов.
internal suspend fun hideOrderAction(
    model: AppModel,
    orderId: String,
    scope: CoroutineScope,
    mine: MutableState<List<OrderCard>>,
    feed: MutableState<Feed>,
    error: MutableState<String?>,
) {
    try {
        val api = model.api()
        // The POST body is an empty OkDto encoded as JSON; the decoded reply is discarded.
        val body = api.json.encodeToString(OkDto.serializer(), OkDto())
        withContext(Dispatchers.IO) {
            apiPost(api, "/orders/$orderId/hide", "POST", body)
        }
        reloadMine(scope, model, mine, feed, error)
    } catch (e: ApiCallException) {
        // Status 401 triggers logout; any other code, including 0 for a network failure, goes into
        // error, and the reload is skipped.
        if (e.code == 401) model.logout() else error.value = e.message
    }
}
