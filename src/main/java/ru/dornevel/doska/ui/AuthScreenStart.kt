/*
 * Starts phone login by posting the number to /auth/start without a token, on the IO dispatcher,
 * then moves the screen to the "call" step. The busy flag covers the whole call and is cleared in
 * finally. An ApiCallException only fills error and leaves step unchanged.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.StartBody

internal suspend fun authStart(
    model: AppModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    phone: MutableState<String>,
    devCode: MutableState<String?>,
    callPhone: MutableState<String>,
    isNew: MutableState<Boolean>,
    step: MutableState<String>,
) {
    // Clearing error first stops an earlier failure message from staying on screen during a retry.
    busy.value = true; error.value = null
    try {
        val api = Api(model.baseUrl, null)
        val body = api.json.encodeToString(StartBody(phone.value, true))
        val r = withContext(Dispatchers.IO) { postAuth(api, "/auth/start", "POST", body) }
        devCode.value = r.devCode
        // A missing callPhone is stored as an empty string.
        callPhone.value = r.callPhone ?: ""
        isNew.value = false
        step.value = "call"
    } catch (e: ApiCallException) { error.value = e.message }
    finally { busy.value = false }
}
