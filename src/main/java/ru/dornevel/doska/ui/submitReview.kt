package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.OrderDetail
import ru.dornevel.doska.data.ReviewBody

internal suspend fun submitReview(
    model: AppModel,
    current: OrderDetail,
    busy: MutableState<Boolean>,
    stars: MutableIntState,
    review: MutableState<String>,
    scope: CoroutineScope,
    orderId: String,
    order: MutableState<OrderDetail?>,
    error: MutableState<String?>,
) {
    // This is set before the try so the finally clears it even when an exception other than
    // ApiCallException escapes.
    busy.value = true
    try {
        val api = model.api()
        val body = api.json.encodeToString(ReviewBody.serializer(), ReviewBody(stars.intValue, review.value))
        // postOkDto blocks on execute(), so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            api.postOkDto("/orders/${current.id}/review", "POST", body)
        }
        // This runs only after the review post succeeded.
        reload(scope, model, orderId, order, error)
    } catch (e: ApiCallException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
