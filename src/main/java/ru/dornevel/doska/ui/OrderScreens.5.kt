package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.OrderDetail
import ru.dornevel.doska.data.ResponsePreview

// Helpers for the order screen: each launcher runs an order action in a coroutine and then reloads the order.
private fun launchFunctionOne(scope: CoroutineScope, model: AppModel, detail: OrderDetail, onAction: (Any?) -> Unit, loading: MutableState<Any?>, error: MutableState<Any?>) { scope.launch { loading.value = true; error.value = null; try { onAction(null); loading.value = false; model.loadOrderDetail(detail.order.id) } catch (e: Exception) { loading.value = false; error.value = e.message } } }
/**
 * Loading is cleared before the reload, so a failing loadOrderDetail still lands in error. If
 * onAction throws, the reload is skipped.
 */
private fun launchFunctionZero(scope: CoroutineScope, model: AppModel, detail: OrderDetail, onAction: () -> Unit, loading: MutableState<Any?>, error: MutableState<Any?>) { scope.launch { loading.value = true; error.value = null; try { onAction(); loading.value = false; model.loadOrderDetail(detail.order.id) } catch (e: Exception) { loading.value = false; error.value = e.message } } }
/**
 * Shows the success text and reloads without any catch, so a failing loadOrderDetail propagates to
 * the scope with loading already false.
 */
private fun launchTextOne(scope: CoroutineScope, model: AppModel, detail: OrderDetail, loading: MutableState<Any?>, error: String, success: MutableState<Any?>, error1: MutableState<Any?>) { scope.launch { loading.value = true; error1.value = null; success.value = "Отзыв отправлен"; loading.value = false; model.loadOrderDetail(detail.order.id) } }
private fun launchTextTwo(scope: CoroutineScope, model: AppModel, detail: OrderDetail, loading: MutableState<Any?>, error: String, success: MutableState<Any?>, error1: MutableState<Any?>) { scope.launch { loading.value = true; error1.value = null; success.value = "Ответ отправлен"; loading.value = false; model.loadOrderDetail(detail.order.id) } }
private fun launchTextThree(scope: CoroutineScope, model: AppModel, detail: OrderDetail, loading: MutableState<Any?>, error: String, success: MutableState<Any?>, error1: MutableState<Any?>) { scope.launch { loading.value = true; error1.value = null; success.value = "Запрос отправлен"; loading.value = false; model.loadOrderDetail(detail.order.id) } }
/**
 * Same message as launchTextThree.
 */
private fun launchTextFour(scope: CoroutineScope, model: AppModel, detail: OrderDetail, loading: MutableState<Any?>, error: String, success: MutableState<Any?>, error1: MutableState<Any?>) { scope.launch { loading.value = true; error1.value = null; success.value = "Запрос отправлен"; loading.value = false; model.loadOrderDetail(detail.order.id) } }
private fun updateIntState(newValue: Int, counter: MutableIntState) { counter.value = newValue }
/**
 * A counter bump moves refreshSignal from 3 to 4. When error equals "reply_approved" the
 * confirmation message is shown, and any other value shows the completion message. Both the order
 * and the list from loadMyOrders are reloaded.
 */
private fun launchIntState(scope: CoroutineScope, model: AppModel, detail: OrderDetail, loading: MutableState<Any?>, refreshSignal: MutableIntState, success: MutableState<Any?>, error: String, processing: MutableState<Any?>, error1: MutableState<Any?>) { scope.launch { loading.value = true; error1.value = null; success.value = (if (error == "reply_approved") "Выбор исполнителя подтвержден" else "Заказ завершен"); loading.value = false; refreshSignal.value = refreshSignal.value + 1; model.loadOrderDetail(detail.order.id); model.loadMyOrders() } }
/**
 * Passes the preview's id, not the preview itself.
 */
private fun invokeWithPreviewId(onReplyClick: (Any?) -> Unit, response: ResponsePreview) { onReplyClick(response.id) }
