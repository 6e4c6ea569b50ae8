/*
 * Submits an executor application from UI state holders. It sets busy and clears the old error,
 * then either rejects the marketplace category for minors locally or posts the form and replaces
 * the model's current user with the server's reply. busy is reset on every exit path.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ApplyBody
import ru.dornevel.doska.data.Me

// Заявка на роль исполнителя.
internal suspend fun applyExecutor(model: AppModel, busy: MutableState<Boolean>, error: MutableState<String?>, isMinor: MutableState<Boolean>, selected: MutableState<Set<String>>, name: MutableState<String>, parentName: MutableState<String>, parentPhone: MutableState<String>) {
    busy.value = true
    error.value = null
    try {
        // This check runs before any network call, so a minor who picked the marketplace category
        // sends no request.
        if (isMinor.value && MarketplaceCategoryId in selected.value) {
            error.value = "Доставка с маркетплейсов доступна только с 18 лет"
        } else {
            val api = model.api()
            val body = ApplyBody(name.value, selected.value.toList(), isMinor.value, parentName.value, parentPhone.value)
            val me: Me = api.post("/executor/apply", body)
            model.replaceMe(me)
        }
    } catch (e: ApiCallException) {
        // Only ApiCallException becomes a user-visible message; any other exception propagates
        // after finally clears busy.
        error.value = e.message
    } finally {
        busy.value = false
    }
}
