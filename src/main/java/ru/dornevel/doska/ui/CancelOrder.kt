package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.OrderDetail

internal suspend fun cancelOrder(
    model: AppModel,
    current: OrderDetail,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    orderId: String,
    order: MutableState<OrderDetail?>,
    error: MutableState<String?>
) {
    // Cleared in finally, so the flag resets after success, API error or any other exception.
    busy.value = true
    try {
        val api = model.api()
        val body = api.json.encodeToString(OkDto.serializer(), OkDto())
        withContext(Dispatchers.IO) {
            sendRequest(api, "/orders/${current.id}/cancel", "POST", body)
        }
        // Reached only after the cancel succeeded; an API error skips the reload and shows its
        // message.
        reload(scope, model, orderId, order, error)
    } catch (e: ApiCallException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
