package ru.dornevel.doska.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.CategoryDto
import ru.dornevel.doska.data.OrderDetail
import ru.dornevel.doska.notify.ActiveScreenTracker

/**
 * Меняет выбор категории: повторный тап по уже выбранной снимает её.
 */
private fun toggleCategory(dto: CategoryDto, state: MutableState<String?>) {
    val selected = state.value == dto.id
    state.value = if (selected) null else dto.id
}

/**
 * Запускает отправку формы новой заявки в [scope].
 */
private fun submitNewOrder(
    scope: CoroutineScope,
    model: AppModel,
    photos: SnapshotStateList<Uri>,
    onDone: () -> Unit,
    categoryId: MutableState<String?>,
    title: MutableState<String?>,
    region: MutableState<String?>,
    hasScan: MutableState<String?>,
    thickness: MutableState<String?>,
    budget: MutableState<String?>,
    context: Context
) {
    scope.launch {
        newOrderSubmit(
            model, photos, onDone, categoryId, title, region, hasScan, thickness,
            budget, context
        )
    }
}

/**
 * Экран заказа для заказчика: загружает заявку при каждом возврате на экран и
 * показывает её в каркасе с топбаром.
 */
@Composable
fun OrderScreen(
    model: AppModel,
    orderId: String,
    onBack: () -> Unit,
    onChat: (String) -> Unit,
) {
    val order = remember { mutableStateOf<OrderDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableIntStateOf(5) }
    val comment = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Отмечает заказ открытым, пока экран на виду.
    DisposableEffect(orderId) {
        ActiveScreenTracker.openOrderId = orderId
        onDispose {
            // Clear the id only if it is still ours, so that a newer screen's id set before this
            // dispose is not wiped.
            if (ActiveScreenTracker.openOrderId == orderId) {
                ActiveScreenTracker.openOrderId = null
            }
        }
    }
    // Keyed so that the same reload lambda survives recomposition and a new one is made only when
    // scope, model or orderId change.
    val reload = remember(scope, model, orderId) {
        { reloadOrder(scope, model, orderId, order, error) }
    }
    OnResume(reload)

    Scaffold(
        topBar = {
            AppTopBar(title = order.value?.categoryTitle ?: "Заказ", onBack = onBack)
        },
        containerColor = paper,
    ) { padding ->
        OrderScreenContent(
            order, scope, model, onChat, onBack, orderId, error, busy, page, comment, padding
        )
    }
}

/** Скачивает заявку в [orderState] и сбрасывает [errorState]. 401 — разлогин, иначе текст ошибки. */
private fun reloadOrder(
    scope: CoroutineScope,
    model: AppModel,
    orderId: String,
    orderState: MutableState<OrderDetail?>,
    errorState: MutableState<String?>,
) {
    scope.launch {
        try {
            orderState.value = model.api().get<OrderDetail>("/orders/$orderId")
            // The error is cleared only after a successful load, and a failed load keeps the last
            // loaded order on screen.
            errorState.value = null
        } catch (e: ApiCallException) {
            // A 401 logs out and leaves the error text as it was. Any other ApiCallException shows
            // its message. Other exceptions are not caught here.
            if (e.code == 401) model.logout() else errorState.value = e.message
        }
    }
}
