/*
 * Moves a phone sign-in flow forward one step per call: the "phone" step asks the server which
 * mode applies and switches to "password" or "call", while each later step sends credentials and
 * passes the resulting AuthResult to the model.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.AuthResult
import ru.dornevel.doska.data.FinishBody
import ru.dornevel.doska.data.LoginBody
import ru.dornevel.doska.data.StartBody
import ru.dornevel.doska.data.StartResult

internal suspend fun authSubmit(
    model: AppModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    step: MutableState<String>,
    phone: MutableState<String>,
    devCode: MutableState<String?>,
    callPhone: MutableState<String>,
    isNew: MutableState<Boolean>,
    password: MutableState<String>,
    name: MutableState<String>,
) {
    // busy is raised before any request and lowered only in finally, so it is cleared whether the
    // call succeeds or throws.
    busy.value = true
    error.value = null
    try {
        // No token is passed, because the user has not signed in yet.
        val api = Api(model.baseUrl, null)
        when (step.value) {
            "phone" -> {
                val r: StartResult = api.post("/auth/start", StartBody(phone.value))
                // Any mode other than "password" leads to the call step.
                if (r.mode == "password") {
                    step.value = "password"
                } else {
                    devCode.value = r.devCode
                    // callPhone holds a non-null String, so a null from the server is stored as an
                    // empty string.
                    callPhone.value = r.callPhone ?: ""
                    isNew.value = r.isNew
                    step.value = "call"
                }
            }
            "password" -> {
                val auth: AuthResult = api.post("/auth/login", LoginBody(phone.value, password.value))
                model.onAuth(auth)
            }
            else -> {
                // Any step other than "phone" or "password" lands here; the name is sent only when
                // the server reported a new user.
                val auth: AuthResult = api.post(
                    "/auth/finish",
                    FinishBody(
                        phone = phone.value,
                        code = "",
                        password = password.value,
                        name = if (isNew.value) name.value else null,
                    ),
                )
                model.onAuth(auth)
            }
        }
    } catch (e: ApiCallException) {
        // Only ApiCallException is shown to the user; other exceptions propagate after busy is
        // reset.
        error.value = e.message
    } finally {
        busy.value = false
    }
}
