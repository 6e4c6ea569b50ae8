/*
 * Draws the sign-in screen as one column whose contents follow a step string that starts at
 * "phone": the phone field always shows, "password" adds a password field and a forgotten-password
 * link, and "call" adds call-in instructions, an optional name field and a password field. Each
 * value sits in a remembered state holder that the UI reads through delegated vars, while the
 * holders themselves go to authStart and authSubmit, launched in the screen's coroutine scope.
 */
package ru.dornevel.doska.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.dornevel.doska.AppModel

@Composable
fun AuthScreen(model: AppModel) {
    // Each holder is created once and survives recomposition; keeping it as a val lets the same
    // object be handed to the coroutine helpers while the var below serves the UI.
    val phoneState = remember { mutableStateOf("") }
    var phone by phoneState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val displayNameState = remember { mutableStateOf("") }
    var displayName by displayNameState
    val callPhoneState = remember { mutableStateOf("") }
    var callPhone by callPhoneState
    // Only "password" and "call" add fields; any other value shows just the phone field, and the
    // main button says "Дальше" only for "phone", falling to "Я позвонил" for anything unknown.
    val stepState = remember { mutableStateOf("phone") }
    var step by stepState
    val testMessageState = remember { mutableStateOf<String?>(null) }
    var testMessage by testMessageState
    val nameRequiredState = remember { mutableStateOf(false) }
    var nameRequired by nameRequiredState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Navigation bar insets are padded with the part overlapped by the keyboard excluded, so that
    // overlap adds no padding while the keyboard is open.
    Column(
        Modifier.statusBarsPadding().windowInsetsPadding(WindowInsets.navigationBars.exclude(WindowInsets.ime)).keyboardScroll(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        BrandHeader()
        Spacer(Modifier.height(4.dp))
        AppField(phone, { phone = it }, "Телефон", keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        if (step == "password") {
            AppField(password, { password = it }, "Пароль", password = true)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextLink("Забыли пароль") {
                    // Screen state goes in as state holders so the suspend helper can read and change
                    // the step, phone and flags from inside the coroutine.
                    scope.launch { authStart(model, loadingState, errorState, phoneState, testMessageState, callPhoneState, nameRequiredState, stepState) }
                }
            }
        }
        if (step == "call") {
            // A non-blank testMessage replaces the call instructions and dial button with a
            // notice; null or blank shows them.
            if (testMessage?.isNotBlank() == true) {
                Notice("Тестовый режим, звонить не нужно.")
            } else {
                SoftCard {
                    Text("Позвоните на этот номер со своего телефона. Звонок бесплатный, трубку не возьмут.", color = muted, style = MaterialTheme.typography.bodyMedium)
                    // Formatting applies only at exactly 11 digits after other characters are
                    // dropped, e.g. "+7 (900) 123-45-67" has 11; any other count shows the number
                    // as received.
                    Text(if (callPhone.filter { it.isDigit() }.length == 11) formatCallPhone(callPhone) else callPhone, style = MaterialTheme.typography.headlineSmall)
                }
                BigButton("Позвонить", enabled = callPhone.isNotBlank() && !loading) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${dialCallPhone(callPhone)}")))
                }
            }
            if (nameRequired) AppField(displayName, { displayName = it }, "Как к вам обращаться")
            // The password state is shared with the password step, so text typed there carries
            // into this field.
            AppField(password, { password = it }, if (nameRequired) "Придумайте пароль" else "Новый пароль", password = true)
        }
        ErrorText(error)
        BigButton(if (step == "phone") "Дальше" else if (step == "password") "Войти" else "Я позвонил", enabled = !loading) {
            scope.launch { authSubmit(model, loadingState, errorState, stepState, phoneState, testMessageState, callPhoneState, nameRequiredState, passwordState, displayNameState) }
        }
    }
}
