package ru.dornevel.doska.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.CategoryDto
import ru.dornevel.doska.data.OrderDto
import ru.dornevel.doska.voice.SpeechDictation

@Composable
fun NewOrderScreen(model: AppModel, onBack: () -> Unit, onCreated: () -> Unit) {
    var categories by remember { mutableStateOf<List<CategoryDto>>(emptyList()) }
    var categoryId by remember { mutableStateOf("") }
    var statusText by remember { mutableStateOf<String?>(null) }
    var description by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var listening by remember { mutableStateOf(false) }
    val photos = remember { mutableStateListOf<Uri>() }
    val scope = rememberCoroutineScope()

    val context = LocalContext.current
    // At most three photos are kept from one pick
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris -> photos.clear(); photos.addAll(uris.take(3)) }
    val dictation = remember {
        SpeechDictation(
            context = context,
            onFinal = { text ->
                listening = false
                val spoken = text.trim()
                if (spoken.isNotEmpty()) {
                    // Dictated text is appended after the typed text with one space, e.g. "Нужен
                    // мастер" plus "завтра" gives "Нужен мастер завтра"; a blank description is
                    // replaced outright.
                    description = if (description.isBlank()) spoken else "${description.trim()} $spoken"
                }
            },
            onError = { message ->
                listening = false
                error = message
            },
        )
    }
    // Releases the recognizer when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { dictation.destroy() } }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            if (dictation.available) {
                listening = true
                dictation.start()
            } else {
                error = "Распознавание речи недоступно на этом устройстве"
            }
        } else {
            error = "Чтобы диктовать описание, разрешите доступ к микрофону"
        }
    }

    LaunchedEffect(Unit) {
        try {
            categories = model.api().get<List<CategoryDto>>("/categories")
            // The first category is preselected only when none is chosen yet; an empty list leaves
            // the id empty, which blocks submit.
            if (categoryId.isEmpty()) categoryId = categories.firstOrNull()?.id.orEmpty()
        } catch (e: ApiCallException) {
            error = e.message
        }
    }

    Scaffold(topBar = { DoskaTopBar(titleText = "Новый заказ", left = { ChromeButton("BackArrow", onBack) }) }, containerColor = paper) { p ->
        RequestOrderBody(
            p = p, error = error, busy = busy, title = title, onTitle = { title = it },
            categoryId = categoryId, onCategory = { categoryId = it }, description = description, onDescription = { description = it },
            onVoice = {
                if (listening) {
                    dictation.stop()
                    listening = false
                } else {
                    error = null
                    val hasRecordPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    // Dictation starts directly only when the microphone is granted and
                    // recognition is available; otherwise the permission request runs, and its
                    // callback reports which one is missing.
                    if (hasRecordPermission && dictation.available) {
                        listening = true
                        dictation.start()
                    } else {
                        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
            },
            voiceListening = listening,
            voiceError = error,
            photos = photos, onPickPhotos = { photoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, onRemovePhoto = { photos.remove(it) },
            categories = categories,
            onSubmit = {
                if ((title.isBlank() && description.isBlank()) || categoryId.isEmpty()) { error = "Опишите заказ и выберите категорию"; return@RequestOrderBody  }
                scope.launch {
                    // Clears any earlier message so a stale error is not shown during a new
                    // attempt.
                    saving = true; error = null
                    runCatching {
                        val api = model.api()
                        // The title falls back to the description, then to a fixed text, so the
                        // order never goes out with a blank title. getOrThrow turns a failed
                        // result into an exception that runCatching reports below.
                        val created = withContext(Dispatchers.IO) { api.postFormResult<OrderDto>("/orders", title.ifBlank { description.ifBlank { "Без названия" } }, description, categoryId, "", null, "NEGOTIABLE", null, null, null, emptyList()) }.getOrThrow()
                        // Photos go up only after the order exists, because the path needs the new
                        // id. If this upload fails, the order is already created, the error is
                        // shown and onCreated is not called.
                        if (photos.isNotEmpty()) withContext(Dispatchers.IO) { api.upload("/orders/${created.id}/photos", "photos", photos, "image/jpeg") }
                    }.onSuccess { saving = false; onCreated() }.onFailure { error = (it as? ApiCallException)?.message ?: it.message; saving = false }
                }
            })
    }
}
