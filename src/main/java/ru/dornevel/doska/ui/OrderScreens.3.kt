package ru.dornevel.doska.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import ru.dornevel.doska.data.CategoryDto
import ru.dornevel.doska.voice.SpeechDictation

private fun categoriesValue(state: MutableState<List<CategoryDto>>) = state.value

private fun nameValue(state: MutableState<String>) = state.value
private fun phoneValue(state: MutableState<String>) = state.value
private fun addressValue(state: MutableState<String>) = state.value

private fun commentValue(state: MutableState<String>) = state.value

private fun isSheetOpen(state: MutableState<Boolean>) = state.value
private fun setSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun dictationText(state: MutableState<String>) = state.value

private fun isMicEnabled(state: MutableState<Boolean>) = state.value
private fun setMicEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isListening(state: MutableState<Boolean>) = state.value
private fun setListening(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Handles the result of the microphone permission request.
private fun onPermissionResult(
    dictation: SpeechDictation,
    listening: MutableState<Boolean>,
    text: MutableState<String>,
    granted: Boolean,
) {
    // Same steps as the granted branch of toggleDictation: the flag is set and the old text
    // cleared before dictation starts.
    if (granted) {
        setListening(listening, true)
        setText(text, null)
        dictation.start()
    } else {
        // On denial the listening flag is left unchanged and this message takes the place of
        // dictated text.
        setText(text, "Нужен доступ к микрофону")
    }
}

private fun toggleDictation(
    dictation: SpeechDictation,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    listening: MutableState<Boolean>,
    text: MutableState<String>,
) {
    // While listening, a tap only stops dictation; the permission check below runs only when
    // starting.
    if (isListening(listening)) {
        dictation.stop()
        return
    }
    // With the permission already held, dictation starts at once; otherwise only the request is
    // launched here, and nothing starts until its result arrives.
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        setListening(listening, true)
        setText(text, null)
        dictation.start()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

@Composable
private fun newOrderTopBar(onBack: () -> Unit) {
    AppTopBar("Новый заказ", onBack)
}
