/*
 * Compose screens for creating an order, viewing one order and chatting about a response to it,
 * plus the suspend helpers that call the service for them. Each screen keeps its state in
 * remembered MutableState holders and passes the holders down to content composables and plain
 * helper functions, which read and write them directly instead of returning results. Network work
 * runs in coroutines from the screen's remembered scope. On failure most helpers write the
 * ApiCallException message into the shared error state, and a 401 during an order reload or chat
 * poll logs the user out. The order and chat screens register their id in ActiveScreenTracker
 * while shown. The chat screen polls its conversation every three seconds and also drives
 * press-and-hold voice recording, photo upload and price negotiation.
 */
package ru.dornevel.doska.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.R
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.CategoryDto
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.MessageDto
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.OrderDetail
import ru.dornevel.doska.data.PriceBody
import ru.dornevel.doska.data.ResponsePreview
import ru.dornevel.doska.data.ReviewBody
import ru.dornevel.doska.notify.ActiveScreenTracker
import ru.dornevel.doska.util.compressOrderPhoto
import ru.dornevel.doska.voice.SpeechDictation
import ru.dornevel.doska.voice.VoiceCapture
import ru.dornevel.doska.voice.VoicePlayer

// Runs the request on the IO dispatcher; network failures become an ApiCallException with code 0.
private suspend inline fun <reified T> Api.call(path: String, method: String, body: String?): T =
    withContext(Dispatchers.IO) {
        try {
            // The URL is base() followed by the path exactly as the caller gives it, such as
            // "/responses/42/price"; nothing is inserted between them.
            val builder = Request.Builder().url(base() + path)
            // The bearer header is added only for a non-blank token, so a null or blank token
            // sends the request without authorization.
            if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
            // Only the exact string "POST" sends a body; any other method value, including
            // lowercase "post", becomes a GET and the body argument is ignored. A null body on a
            // POST is sent as the empty JSON object "{}".
            if (method == "POST") builder.post((body ?: "{}").toRequestBody(media)) else builder.get()
            // use closes the response when the block ends, including when it throws, so the body
            // text is read inside it. A response without a body reads as an empty string.
            http.newCall(builder.build()).execute().use { response ->
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // The message comes from the error field of ErrorBody when the body parses;
                    // any parse failure is swallowed by runCatching and the fallback uses the
                    // status code, e.g. "Ошибка 500" for a 500 reply.
                    val message = runCatching { json.decodeFromString<ErrorBody>(text).error }.getOrNull()
                    throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                }
                // A successful body is decoded as T; a body that does not match T throws the
                // decoder's own exception, which neither catch below converts, so callers catching
                // only ApiCallException do not see it as one.
                json.decodeFromString<T>(text)
            }
        } catch (e: ApiCallException) {
            // Caught before the IOException branch and rethrown unchanged, so an HTTP error keeps
            // its real status code and message whatever its type hierarchy.
            throw e
        } catch (e: IOException) {
            // Code 0 marks a failure with no HTTP reply at all, so callers that check for 401
            // never log the user out because of a connection problem.
            throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
        }
    }

/**
 * Sets a price on a response and then refetches that response's chat into chat. The body is built
 * from min, min and max; callers in this file pass the same number as max for a fixed price, e.g.
 * 500 and 500. The post and the refetch share one try, so a failed refetch after a successful post
 * still reports an error and leaves chat as it was. Only ApiCallException is written to err;
 * anything else propagates to the caller.
 */
private suspend fun AppModel.updateChatPrice(
    responseId: String, min: Int, max: Int, chat: MutableState<ChatDto?>, err: MutableState<String?>
) {
    try {
        val api = api()
        val body = api.json.encodeToString(PriceBody.serializer(), PriceBody(min, min, max))
        api.call<OkDto>("/responses/$responseId/price", "POST", body)
        // The refetch is decoded as a nullable ChatDto, so a JSON null body sets chat to null.
        chat.value = api().call<ChatDto?>("/responses/$responseId", "GET", null)
    } catch (e: ApiCallException) { err.value = e.message }
}

/**
 * Holds all form state for a new order and wires the platform pieces: the multi-photo picker,
 * speech dictation and the microphone permission request. Each value is a MutableState holder;
 * where this function itself writes a value it also gets a delegated var over the same holder. The
 * holders, not their values, go to newOrderScreenContent, so writes from either side land in the
 * same state.
 */
@Composable
fun NewOrderScreen(model: AppModel, onBack: () -> Unit, onCreated: () -> Unit) {
    val categoriesState = remember { mutableStateOf<List<CategoryDto>>(emptyList()) }
    var categories by categoriesState
    val categoryIdState = remember { mutableStateOf("") }
    var categoryId by categoryIdState
    val expandedCategoryId = remember { mutableStateOf("") }
    val descriptionState = remember { mutableStateOf("") }
    var description by descriptionState
    val address = remember { mutableStateOf("") }
    val pensioner = remember { mutableStateOf(false) }
    // Passed down as publishing: while true the publish button is disabled. It reaches createOrder
    // through submitNewOrder.
    val saving = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val listeningState = remember { mutableStateOf(false) }
    var listening by listeningState
    // A snapshot list, so the photo button label and the "Выбрано" count recompose when the picker
    // callback replaces its contents.
    val photos = remember { mutableStateListOf<Uri>() }
    val scope = rememberCoroutineScope()

    val context = LocalContext.current
    // At most three photos are kept from one pick
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris -> photos.clear(); photos.addAll(uris.take(3)) }
    // Created once while the screen stays composed and destroyed by the DisposableEffect below.
    // Both callbacks reset listening, which is how the mic button in newOrderScreenContent leaves
    // its stop state; the callbacks write through the delegated vars, so they always update the
    // current holders.
    val dictation = remember {
        SpeechDictation(
            context = context,
            onFinal = { text ->
                listening = false
                val spoken = text.trim()
                if (spoken.isNotEmpty()) {
                    // Recognized text is trimmed and joined to the trimmed description with one
                    // space, or replaces a blank description. Example: "fix the tap " plus " in
                    // the kitchen" gives "fix the tap in the kitchen".
                    description = if (description.isBlank()) spoken else "${description.trim()} $spoken"
                }
            },
            onError = { message ->
                listening = false
                error = message
            },
        )
    }
    // Keyed on Unit, so destroy runs only when the screen leaves composition, releasing the
    // recognizer created above.
    DisposableEffect(Unit) { onDispose { dictation.destroy() } }
    // Receives the answer to the RECORD_AUDIO request that toggleDictation launches. A grant
    // starts dictation at once only when the device offers recognition; unlike toggleDictation's
    // granted path it does not clear the error first. A refusal only sets a message.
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

    // Loads categories once per entry into composition. When nothing is selected yet the first
    // category becomes the selection; an empty list leaves categoryId empty, which keeps
    // submitNewOrder rejecting the form.
    LaunchedEffect(Unit) {
        try {
            categories = model.api().get<List<CategoryDto>>("/categories")
            if (categoryId.isEmpty()) categoryId = categories.firstOrNull()?.id.orEmpty()
        } catch (e: ApiCallException) {
            error = e.message
        }
    }

    // newOrderScreenContent takes its arguments positionally, so this order must match its
    // parameter list exactly; saving is received there as publishing.
    Scaffold(topBar = { newOrderTopBar(onBack) }, containerColor = paper) { p ->
        newOrderScreenContent(
            photos, photoLauncher, scope, model, context, onCreated, categoriesState, categoryIdState, expandedCategoryId,
            dictation, permissionLauncher, descriptionState, listeningState, errorState, address, pensioner, saving, p,
        )
    }
}

/**
 * These small accessors read or write a holder's value, letting helpers that take MutableState
 * parameters use a named call instead of .value.
 */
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

private fun setText(state: MutableState<String?>, value: String?) { state.value = value }
private fun isPensioner(state: MutableState<Boolean>) = state.value
private fun isPublishing(state: MutableState<Boolean>) = state.value

// Handles the result of the microphone permission request.
private fun onPermissionResult(
    dictation: SpeechDictation,
    listening: MutableState<Boolean>,
    text: MutableState<String?>,
    granted: Boolean,
) {
    // A grant marks listening before starting and clears earlier error text; a refusal only sets a
    // message and leaves listening as it was.
    if (granted) {
        setListening(listening, true)
        setText(text, null)
        dictation.start()
    } else {
        setText(text, "Нужен доступ к микрофону")
    }
}

/**
 * Mic button handler for the description field. It first checks whether dictation is running, then
 * whether the permission is already granted.
 */
private fun toggleDictation(
    dictation: SpeechDictation,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    listening: MutableState<Boolean>,
    text: MutableState<String?>,
) {
    // While listening it only calls stop and returns. listening is not cleared here; in this file
    // it goes back to false only through the onFinal or onError callbacks set up in
    // NewOrderScreen.
    if (isListening(listening)) {
        dictation.stop()
        return
    }
    // With RECORD_AUDIO already granted dictation starts at once; otherwise the request is
    // launched and its outcome is handled by the launcher's own callback in NewOrderScreen, not by
    // this function.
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

// Body of the new order screen: category list, description with dictation,
// address, pensioner mark, photos and the publish button.
@Composable
internal fun newOrderScreenContent(
    photos: SnapshotStateList<Uri>, pickPhotos: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    scope: CoroutineScope, model: AppModel, context: Context, onClose: () -> Unit,
    categories: MutableState<List<CategoryDto>>, selectedCategoryId: MutableState<String>, expandedCategoryId: MutableState<String>,
    dictation: SpeechDictation, requestAudio: ManagedActivityResultLauncher<String, Boolean>,
    description: MutableState<String>, listening: MutableState<Boolean>, error: MutableState<String?>,
    address: MutableState<String>, pensioner: MutableState<Boolean>, publishing: MutableState<Boolean>,
    padding: PaddingValues
) {
    // keyboardScroll receives the scaffold padding, and the 14dp spacing applies between every
    // child of this column.
    Column(Modifier.keyboardScroll(padding), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Категория", style = MaterialTheme.typography.titleSmall)
        Text("Выберите раздел. Нажмите стрелку, что посмотреть примеры, что в него может входить.", color = muted, style = MaterialTheme.typography.bodySmall)

        // Selection and unfolding are independent: a row tap sets the selected id, the arrow sets
        // expandedCategoryId to that category. At most one category is unfolded, and pressing the
        // arrow of the unfolded one again keeps it open.
        categories.value.forEach { category ->
            val selected = selectedCategoryId.value == category.id
            CategoryPickRow(category, selected = selected, expanded = expandedCategoryId.value == category.id, onClick = { selectedCategoryId.value = category.id }, onExpand = { expandedCategoryId.value = category.id })
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The label switches to "Слушаю…" while dictating; recognized text arrives through the
            // dictation callbacks into the same description holder this field edits.
            AppField(description.value, { description.value = it }, if (isListening(listening)) "Слушаю…" else "Что нужно сделать", modifier = Modifier.weight(1f), false, 4)
            // One button starts or stops dictation; its icon, description and active look all
            // follow listening. Problems go to the shared error holder shown above the publish
            // button.
            RoundIconButton(if (isListening(listening)) R.drawable.ic_stop else R.drawable.ic_mic, if (isListening(listening)) "Остановить" else "Надиктовать", active = isListening(listening)) { toggleDictation(dictation, context, requestAudio, listening, error) }
        }

        AppField(address.value, { address.value = it }, "Улица или район")
        // Each tap flips the flag from its current value.
        SelectRow("Я пенсионер", selected = isPensioner(pensioner), strong = true, onClick = { pensioner.value = !isPensioner(pensioner) })
        Text("Отметка будет видна исполнителям: они смогут предложить меньшую цену или помочь бесплатно.", color = muted, style = MaterialTheme.typography.bodySmall)

        SectionTitle("Фото")
        Text("По желанию — до 3 снимков: поломка, место, что нужно увезти.", color = muted, style = MaterialTheme.typography.bodySmall)
        // The picker was created with PickMultipleVisualMedia(3) and its callback replaces the
        // whole selection, so after picking two images the label reads "Изменить фото (2/3)" and a
        // new pick discards them.
        LineButton(if (photos.isEmpty()) "Добавить фото" else "Изменить фото (" + photos.size + "/3)") {
            pickPhotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        if (photos.isNotEmpty()) Text("Выбрано: " + photos.size, color = pine, style = MaterialTheme.typography.bodySmall)

        ErrorText(error.value)
        // Disabled while publishing is true; validation and sending start in submitNewOrder.
        BigButton("Опубликовать", enabled = !isPublishing(publishing), onClick = { submitNewOrder(scope, model, photos, onClose, publishing, error, selectedCategoryId, description, address, pensioner, context) })
    }
}

/**
 * Меняет выбор категории: повторный тап по уже выбранной снимает её.
 */
private fun toggleCategory(dto: CategoryDto, state: MutableState<String?>) {
    // Example: with "c1" selected, a tap on c1 sets null and a tap on c2 sets "c2".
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
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    categoryId: MutableState<String>,
    description: MutableState<String>,
    address: MutableState<String>,
    pensioner: MutableState<Boolean>,
    context: Context
) {
    // Validation runs before any coroutine starts: a description of only whitespace or an empty
    // category id sets the message and returns, so nothing is sent.
    if (description.value.isBlank() || categoryId.value.isEmpty()) { error.value = "Опишите заказ и выберите категорию"; return }
    // Launched in the screen's remembered scope, so leaving the screen cancels the work in
    // progress; createOrder receives every holder and does the rest.
    scope.launch {
        createOrder(
            model, photos, onDone, busy, error, categoryId, description, address,
            pensioner, context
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
    // rating starts at five stars and comment empty; they are remembered without keys, so they are
    // kept, not reset, when the order is reloaded.
    val order = remember { mutableStateOf<OrderDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val rating = remember { mutableIntStateOf(5) }
    val comment = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Отмечает заказ открытым, пока экран на виду.
    DisposableEffect(orderId) {
        ActiveScreenTracker.openOrderId = orderId
        onDispose {
            // The tracker is cleared only if it still holds this id, so when another order screen
            // has already registered its own id, this one's disposal does not erase it.
            if (ActiveScreenTracker.openOrderId == orderId) {
                ActiveScreenTracker.openOrderId = null
            }
        }
    }
    // Remembered per scope, model and orderId, so OnResume gets the same function object until one
    // of them changes.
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
        OrderDetailScreen(
            order, scope, model, onChat, onBack, orderId, error, busy, rating, comment, padding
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
    // Only launches and returns; callers go on before the fetch completes.
    scope.launch {
        try {
            orderState.value = model.api().get<OrderDetail>("/orders/$orderId")
            errorState.value = null
        } catch (e: ApiCallException) {
            // On a 401 the user is logged out instead of seeing a message. Any other failure keeps
            // the previously loaded order on screen and shows the error above it.
            if (e.code == 401) model.logout() else errorState.value = e.message
        }
    }
}

// Scaffold content of the order screen: the order summary, its action buttons,
// the review area and the list of responses.
@Composable
fun OrderDetailScreen(
  orderDetail: MutableState<OrderDetail?>,
  scope: CoroutineScope,
  model: AppModel,
  onOpenChat: (String) -> Unit,
  onBack: () -> Unit,
  orderId: String,
  error: MutableState<String?>,
  loading: MutableState<Boolean>,
  rating: MutableIntState,
  reviewText: MutableState<String>,
  padding: PaddingValues
) {
  // d is read once per composition; every section below decides from this one value, and the
  // column recomposes when orderDetail is replaced.
  val d = orderDetail.value
  Column(
    modifier = Modifier.keyboardScroll(padding),
    verticalArrangement = Arrangement.spacedBy(14.dp)
  ) {
    ErrorText(error.value)
    // Until the first successful load only the error line is shown.
    if (d != null) {
      SoftCard {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
          Pill(statusTitle(d.status))
          if (d.pensioner) {
            Pill("Пенсионер")
          }
          if (d.photoIds.isNotEmpty()) {
            Pill("Фото " + d.photoIds.size)
          }
        }
        Text(d.description, style = MaterialTheme.typography.bodyLarge)
        val place = d.address
        Text(place, color = muted, style = MaterialTheme.typography.bodyMedium)
        Text(formatWhen(d.createdAt), style = MaterialTheme.typography.bodySmall)
        OrderPhotoStrip(model, d.photoIds)
        if (d.photoIds.isNotEmpty()) {
          Text("Нажмите на фото, чтобы открыть крупно. Щипок — увеличить.", color = muted, style = MaterialTheme.typography.bodySmall)
        }
        // When formatAgreedPrice returns null no price line is shown.
        val money = formatAgreedPrice(d.agreedPrice, d.agreedPriceMax, d.agreedFree)
        if (money != null) {
          Text("Цена: " + money, style = MaterialTheme.typography.titleSmall)
        }
        // The pensioner note is shown only to viewers who are not the customer.
        if (d.pensioner && !d.isCustomer) {
          Text(
            "Заказчик отметил, что он пенсионер. Можно предложить меньшую цену или помочь бесплатно.",
            color = muted,
            style = MaterialTheme.typography.bodySmall
          )
        }
      }
      val ourResponse = d.myResponseId
      if (ourResponse != null) {
        // Remembered with the response id, so the button gets the same lambda while that id stays
        // the same.
        val openChat = remember(onOpenChat, ourResponse) { { onOpenChat(ourResponse) } }
        BigButton("Открыть чат", onClick = openChat)
      }
      // canRespond shows both the respond and the hide actions. Every action button on this screen
      // shares the loading flag and is disabled while it is true.
      if (d.canRespond) {
        val respondClick = remember(scope, model, d, onOpenChat) {
          // An anonymous fun makes the remembered value a () -> Unit; a lambda here would take the
          // Job returned by launch as its result type. d is a key, so a reloaded order produces a
          // new handler that uses the new detail.
          fun() { scope.launch { respondToOrder(model, d, onOpenChat, loading, error) } }
        }
        BigButton("Откликнуться", enabled = !loading.value, onClick = respondClick)
        val pass = remember(scope, model, d, onBack) {
          fun() { scope.launch { hideOrder(model, d, onBack, loading, error) } }
        }
        LineButton(
          "Не интересно — убрать из ленты",
          enabled = !loading.value,
          onClick = pass
        )
      }
      // The customer can cancel only while the status is "open".
      if (d.isCustomer && d.status == "open") {
        val cancelClick = remember(scope, model, d, orderId) {
          // cancelOrder also gets the scope, because after its request it calls reloadOrder, which
          // launches its own coroutine.
          fun() { scope.launch { cancelOrder(model, d, loading, scope, orderId, orderDetail, error) } }
        }
        LineButton(
          "Отменить заказ",
          enabled = !loading.value,
          fillMaxWidth = true,
          onClick = cancelClick
        )
      }
      // Assignee actions appear only in "in_progress". Both handlers pass ::reloadOrder along with
      // the scope and holders that reloadOrder takes.
      if (d.isAssignee && d.status == "in_progress") {
        val doneClick = remember(scope, model, d, orderId) {
          fun() { scope.launch { orderDoneAction(model, d, loading, scope, orderId, orderDetail, error, ::reloadOrder) } }
        }
        BigButton("Работа сделана", enabled = !loading.value, onClick = doneClick)
        val unassignClick = remember(scope, model, d, orderId) {
          fun() { scope.launch { orderGiveUpAction(model, d, loading, scope, orderId, orderDetail, error, ::reloadOrder) } }
        }
        LineButton(
          "Отказаться",
          enabled = !loading.value,
          fillMaxWidth = true,
          onClick = unassignClick
        )
      }
      // The customer sees the notice and the confirm button only in "awaiting_confirm".
      if (d.isCustomer && d.status == "awaiting_confirm") {
        Notice("Исполнитель отметил, что работа сделана.")
        val confirmClick = remember(scope, model, d, orderId) {
          fun() { scope.launch { confirmOrder(model, d, loading, scope, orderId, orderDetail, error) } }
        }
        BigButton("Подтвердить", enabled = !loading.value, onClick = confirmClick)
      }
      if (d.canReview) {
        Text(
          if (d.isCustomer) {
            "Оцените исполнителя"
          } else {
            "Оцените заказчика"
          },
          style = MaterialTheme.typography.titleSmall
        )
        Text(
          if (d.isCustomer) {
            "Отзыв поможет другим выбрать надёжного исполнителя."
          } else {
            "Отзыв о заказчике помогает исполнителям понимать, с кем удобно работать."
          },
          color = muted,
          style = MaterialTheme.typography.bodySmall
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
          // Star n is lit when n is at most the rating. Example: with rating 3, stars 1 to 3 are
          // Amber and 4 and 5 use line; tapping star 4 sets the rating to 4.
          for (n in 1..5) {
            val lit = n <= rating.intValue
            // Keyed only on n; the rating holder is remembered once in OrderScreen, so the
            // captured holder stays current.
            val set = remember(n) { { updateIntState(n, rating) } }
            Icon(
              Icons.Filled.Star,
              "$n из 5",
              modifier = Modifier
                .size(36.dp)
                .clickable(onClick = set),
              tint = if (lit) {
                Amber
              } else {
                line
              }
            )
          }
        }
        // The change handler is remembered without keys and writes through reviewText, which
        // OrderScreen remembers once.
        AppField(
          value = reviewText.value,
          onValueChange = remember { { text: String -> reviewText.value = text } },
          label = "Отзыв, по желанию",
          singleLine = false,
          maxLines = 3
        )
        val sendClick = remember(scope, model, d, orderId) {
          fun() { scope.launch { submitReview(model, d, loading, rating, reviewText, scope, orderId, orderDetail, error) } }
        }
        // submitReview sends the current stars and text, so the selector's default of five is sent
        // if the user never taps a star.
        BigButton("Отправить оценку", enabled = !loading.value, onClick = sendClick)
      }
      // review is the viewer's own rating of the other side; receivedReview below is the other
      // side's rating of the viewer. Each prints its text only when that text is not blank.
      val myReview = d.review
      if (myReview != null) {
        Text(
          if (d.isCustomer) {
            "Ваша оценка исполнителю: " + myReview.stars
          } else {
            "Ваша оценка заказчику: " + myReview.stars
          },
          style = MaterialTheme.typography.titleSmall
        )
        if (myReview.text.isNotBlank()) {
          Text(myReview.text, style = MaterialTheme.typography.bodyLarge)
        }
      }
      val incoming = d.receivedReview
      if (incoming != null) {
        Text(
          if (d.isCustomer) {
            "Оценка от исполнителя: " + incoming.stars
          } else {
            "Оценка от заказчика: " + incoming.stars
          },
          style = MaterialTheme.typography.titleSmall
        )
        if (incoming.text.isNotBlank()) {
          Text(incoming.text, style = MaterialTheme.typography.bodyLarge)
        }
      }
      // Shown for a completed order that has no confirmation time, nothing left to review and no
      // review from the viewer, telling that it closed automatically without a rating.
      if (d.status == "completed" && d.confirmedAt == null && !d.canReview && d.review == null) {
        EmptyHint("Заказ закрыт автоматически, оценки нет.")
      }
      // Only the customer sees responses. Tapping a card opens the chat with that response's id.
      if (d.isCustomer && d.responses.isNotEmpty()) {
        SectionTitle("Отклики")
        for (r in d.responses) {
          // Remembered per response, so each card keeps its handler while its response value stays
          // the same.
          val row = remember(onOpenChat, r) { { invokeWithPreviewId(onOpenChat, r) } }
          SoftCard(onClick = row) {
            Text(r.executorName, style = MaterialTheme.typography.titleMedium)
            if (r.rating != null) {
              Text(
                "Рейтинг " + r.rating + " · отзывов " + r.reviewCount,
                style = MaterialTheme.typography.bodySmall
              )
            }
            BadgeRow(r.badges)
            // Falls back to "Цену ещё не назвал" when formatPriceOffer returns null.
            Text(
              formatPriceOffer(r.price, r.priceMin, r.priceMax, r.isFree) ?: "Цену ещё не назвал",
              color = pine,
              style = MaterialTheme.typography.titleSmall
            )
            Text(responseTitle(r.status), style = MaterialTheme.typography.bodySmall)
          }
        }
      }
    }
  }
}

private fun updateIntState(newValue: Int, counter: MutableIntState) { counter.value = newValue }
private fun invokeWithPreviewId(onReplyClick: (String) -> Unit, response: ResponsePreview) { onReplyClick(response.id) }

/**
 * Chat for one response. It keeps the conversation, draft, recording flag and timer, the id of the
 * playing voice message, upload flags, the message chosen for the action dialog and the price
 * drafts as holders for ChatScreenContent and the helpers below. capture and player are created
 * once and released when the screen leaves or the response changes.
 */
@Composable
fun ChatScreen(
    model: AppModel,
    responseId: String,
    onBack: () -> Unit,
) {
    val chatState = remember { mutableStateOf<ChatDto?>(null) }
    var chat by chatState
    val text = remember { mutableStateOf("") }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val recordingState = remember { mutableStateOf(false) }
    val recording by recordingState
    val recordStartedAtState = remember { mutableLongStateOf(0L) }
    val recordStartedAt by recordStartedAtState
    val recordElapsedMsState = remember { mutableIntStateOf(0) }
    var recordElapsedMs by recordElapsedMsState
    // Id of the voice message that is playing, or null. chatScreenTogglePlay,
    // chatMenuDeleteAndReload and beginCapture write it.
    val playbackKey = remember { mutableStateOf<String?>(null) }
    val sendingVoiceState = remember { mutableStateOf(false) }
    val sendingVoice by sendingVoiceState
    val uploadingImage = remember { mutableStateOf(false) }
    val actionMsgState = remember { mutableStateOf<MessageDto?>(null) }
    var actionMsg by actionMsgState
    val priceFrom = remember { mutableStateOf("") }
    val priceTo = remember { mutableStateOf("") }
    // Set by the cancel link during recording so the release that follows does not upload; the
    // next press resets it.
    val micCancelled = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // While meId is null no message can be deleted, and ChatScreenContent gets an empty viewer id.
    val meId = model.me?.id

    val context = LocalContext.current
    val capture = remember { VoiceCapture(context) }
    val player = remember { VoicePlayer() }

    // The picker gives null when it closes without a choice; onPhotoPicked ignores that.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        onPhotoPicked(scope, context, model, responseId, uploadingImage, chatState, errorState, uri)
    }

    // Keyed on responseId: besides updating the tracker, leaving or switching chats cancels any
    // recording in progress and stops playback.
    DisposableEffect(responseId) {
        ActiveScreenTracker.openResponseId = responseId
        onDispose {
            if (ActiveScreenTracker.openResponseId == responseId) {
                ActiveScreenTracker.openResponseId = null
            }
            capture.cancel()
            player.stop()
        }
    }

    // Ticks the recording timer and sends the clip once it reaches one minute.
    LaunchedEffect(recording, recordStartedAt) {
        // The effect restarts whenever recording or the start time changes, so each recording gets
        // a fresh loop, and ending the recording cancels it.
        if (!recording) return@LaunchedEffect
        while (true) {
            // Elapsed time is taken from the wall clock on each 200 ms tick and clamped at zero.
            // Example: started at 10,000 ms and checked at 70,150 ms, elapsed is 60,150, which
            // reaches 60,000, so the clip is stopped and uploaded.
            val elapsed = (System.currentTimeMillis() - recordStartedAt).toInt().coerceAtLeast(0)
            recordElapsedMs = elapsed
            if (elapsed >= 60_000) {
                // stopRecordingAndSend clears recording, which restarts this effect on the next
                // composition; the break ends the loop at once in the meantime.
                stopRecordingAndSend(capture, recordingState, recordElapsedMsState, errorState, scope, model, responseId, sendingVoiceState, chatState)
                break
            }
            delay(200)
        }
    }

    // The press that asked for permission is over by the time the answer arrives, so a grant only
    // tells the user to hold the button; it does not start recording.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) error = "Нужен доступ к микрофону"
        else error = "Удерживайте микрофон, чтобы записать"
    }

    // Reloads the chat every three seconds.
    LaunchedEffect(responseId) {
        // Polls the chat while this response is shown. A 401 logs out and ends the loop; any other
        // failure shows its message and polling goes on after the next three-second delay.
        while (true) {
            try {
                chat = model.api().get<ChatDto>("/responses/$responseId")
                // A successful poll clears the error only when no recording or voice upload is
                // running, so the error line is left alone during those.
                if (!recording && !sendingVoice) error = null
            } catch (e: ApiCallException) {
                if (e.code == 401) {
                    model.logout()
                    return@LaunchedEffect
                }
                error = e.message
            }
            delay(3000)
        }
    }

    // Keyed on the message count, so a change in the number of messages scrolls to the last one;
    // an empty or unloaded chat does not scroll.
    LaunchedEffect(chat?.messages?.size) {
        val n = chat?.messages?.size ?: 0
        if (n > 0) listState.animateScrollToItem(n - 1)
    }

    // The dialog is shown whenever actionMsg is set. Copy needs a text message with non-blank
    // text; delete needs a known user and canDeleteMessage. Both dismissal and the Отмена button
    // clear actionMsg.
    actionMsg?.let { m ->
        val canDeleteMsg = meId != null && canDeleteMessage(meId, m)
        val canCopy = m.kind == "text" && m.text.isNotBlank()
        AlertDialog(
            onDismissRequest = { actionMsg = null },
            confirmButton = {
                TextButton(onClick = { actionMsg = null }) { Text("Отмена") }
            },
            title = { Text("Сообщение") },
            text = {
                chatScreenActions(canCopy, context, m, canDeleteMsg, scope, model, player, responseId, actionMsgState, playbackKey, chatState, errorState)
            },
        )
    }

    // ChatScreenContent takes its arguments positionally, so this order must match its parameter
    // list exactly.
    Scaffold(
        topBar = {
            chatScreenTopBar(onBack, chatState)
        },
        containerColor = paper,
    ) { inner ->
        ChatScreenContent(
            listState, meId.orEmpty(), player, scope, context, model, chatState, playbackKey, errorState, actionMsgState,
            responseId, priceFrom, priceTo, capture, pickMedia, micPerm, recordingState, recordElapsedMsState, micCancelled,
            text, sendingVoiceState, uploadingImage, recordStartedAtState, inner,
        )
    }
}

// Padded content of the chat screen: order header, message list, price controls and the input row.
@Composable
private fun ChatScreenContent(
    listState: LazyListState,
    viewerId: String,
    voicePlayer: VoicePlayer,
    scope: CoroutineScope,
    context: Context,
    model: AppModel,
    chatState: MutableState<ChatDto?>,
    playingState: MutableState<String?>,
    errorState: MutableState<String?>,
    actionMessageState: MutableState<MessageDto?>,
    chatKey: String,
    priceFromState: MutableState<String>,
    priceToState: MutableState<String>,
    recorder: VoiceCapture,
    pickOrderPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recordingState: MutableState<Boolean>,
    recordingMsState: MutableIntState,
    micCancelledState: MutableState<Boolean>,
    messageTextState: MutableState<String>,
    sendingVoiceState: MutableState<Boolean>,
    uploadingPhotoState: MutableState<Boolean>,
    recordingStartState: MutableLongState,
    pad: PaddingValues,
) {
    // imePadding keeps the input row above the keyboard, and the message list takes the remaining
    // height through weight(1f).
    Column(Modifier.fillMaxSize().padding(pad).imePadding()) {
        chatState.value?.let { chat ->
            if (chat.badges.isNotEmpty() || chat.rating != null) {
                Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    chat.rating?.let { Text("Рейтинг $it", style = MaterialTheme.typography.bodySmall) }
                    BadgeRow(chat.badges)
                }
            }
        }
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 16.dp),
            state = listState,
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val messages = chatState.value?.messages.orEmpty()
            // Items are keyed by message id so rows keep their identity across polls. The index
            // handed to ChatMessageItem is found with indexOf in the same list, which searches
            // from the start for each item.
            items(messages, key = { it.id }) { message ->
                ChatMessageItem(messages.indexOf(message), messages, viewerId, voicePlayer, scope, context, model, playingState, errorState, actionMessageState)
            }
        }
        ErrorText(errorState.value)
        chatState.value?.let { c ->
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                formatPriceOffer(c.price, c.priceMin, c.priceMax, c.isFree)?.let { Text("Цена: $it", style = MaterialTheme.typography.titleSmall) }
                if (c.pensioner) {
                    Text("Заказчик — пенсионер. Можно предложить меньшую цену или помочь бесплатно.", color = muted, style = MaterialTheme.typography.bodySmall)
                }
                if (c.canAccept) {
                    BigButton("Согласен", onClick = {
                        scope.launch {
                            // runCatching also catches what ChatResponseAccept lets through. On
                            // success the chat value read after accept is written back into
                            // chatState; a failure puts its message into the error line.
                            runCatching { ChatResponseAccept(model, chatKey, chatState, errorState).accept(); chatState.value }
                                .onSuccess { chatState.value = it }
                                .onFailure { errorState.value = it.message }
                        }
                    })
                }
                if (c.canSetPrice) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AppField(
                            value = priceFromState.value,
                            onValueChange = { priceFromState.value = it.filter { ch -> ch.isDigit() }.take(6) },
                            label = "От, ₽",
                            modifier = Modifier.weight(1f),
                        )
                        AppField(
                            value = priceToState.value,
                            onValueChange = { priceToState.value = it.filter { ch -> ch.isDigit() }.take(6) },
                            label = "До, ₽",
                            modifier = Modifier.weight(1f),
                        )
                    }
                    Text(
                        "Укажите фиксированную сумму или диапазон. Если «до» пусто — будет одна цена.",
                        color = muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    val from = priceFromState.value.toIntOrNull()
                    val to = priceToState.value.toIntOrNull()
                    // Enabled once "from" holds a number; a blank "to" means a single price.
                    // Example: from 500 with an empty "to" sends 500 and 500; from 500 with "to"
                    // 800 sends 500 and 800.
                    BigButton("Назвать цену", enabled = from != null && (priceToState.value.isBlank() || to != null), onClick = {
                        val priceFrom = priceFromState.value.toIntOrNull()
                        val priceTo = priceToState.value.toIntOrNull()
                        if (priceFrom != null) {
                            scope.launch {
                                runCatching { model.updateChatPrice(chatKey, priceFrom, priceTo ?: priceFrom, chatState, errorState); chatState.value }
                                    .onSuccess { chatState.value = it }
                                    .onFailure { errorState.value = it.message }
                            }
                        }
                    })
                    // The free-help action goes through sendPriceAndReload and takes no amount
                    // from the fields.
                    LineButton("Помогу бесплатно", onClick = {
                        scope.launch {
                            runCatching { sendPriceAndReload(model, chatKey, chatState, errorState); chatState.value }
                                .onSuccess { chatState.value = it }
                                .onFailure { errorState.value = it.message }
                        }
                    })
                }
                c.closedNote?.let { Text(it, color = muted, style = MaterialTheme.typography.bodyMedium) }
                if (c.canSend) {
                    // chatPhotosRemaining drives both this hint and whether the photo button
                    // appears; at zero the limit text is shown instead.
                    if (c.chatPhotosRemaining > 0) {
                        Text("Фото в чате: осталось ${c.chatPhotosRemaining} из 3 на весь заказ", color = muted, style = MaterialTheme.typography.bodySmall)
                    } else {
                        Text("Лимит фото в чате исчерпан (3 на заказ)", color = muted, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                        // While recording, the text field is replaced by the elapsed time and a
                        // cancel link; the mic button stays in place so it can keep being held.
                        if (recordingState.value) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    formatDuration(recordingMsState.intValue),
                                    style = MaterialTheme.typography.titleMedium,
                                    color = brick,
                                )
                                Text(
                                    "Отпустите, чтобы отправить",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = muted,
                                )
                            }
                            Text(
                                "Отмена",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // The flag is set before the release arrives, because
                                        // onRecordingEnd checks it and skips uploading after the
                                        // capture has been cancelled here.
                                        micCancelledState.value = true
                                        cancelRecording(recorder, recordingState, recordingMsState)
                                    }
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                                color = muted,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        } else {
                            AppField(
                                value = messageTextState.value,
                                onValueChange = { messageTextState.value = it },
                                label = "Сообщение",
                                modifier = Modifier.weight(1f),
                            )
                            // The photo button appears only with an empty draft and photos left,
                            // and like the send and mic buttons it is disabled while a voice or
                            // photo upload runs.
                            if (messageTextState.value.isBlank() && c.chatPhotosRemaining > 0) {
                                RoundIconButton(
                                    R.drawable.ic_photo,
                                    "Фото",
                                    enabled = !sendingVoiceState.value && !uploadingPhotoState.value,
                                    onClick = {
                                        pickOrderPhoto.launch(
                                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                                        )
                                    },
                                )
                            }
                        }
                        // A non-blank draft swaps the mic for the send button; otherwise the
                        // hold-to-record button is shown.
                        if (!recordingState.value && messageTextState.value.isNotBlank()) {
                            SendButton(
                                enabled = !sendingVoiceState.value && !uploadingPhotoState.value,
                                onClick = {
                                    launchSendMessage(scope, messageTextState, model, chatKey, chatState, errorState)
                                },
                            )
                        } else {
                            // A press resets the cancel flag and goes through onMicPressStart,
                            // which may only ask for permission. A release either consumes the
                            // cancel flag or stops and uploads. playingState is passed as the
                            // status holder, so starting a recording also clears the playing id.
                            HoldMicButton(
                                enabled = !sendingVoiceState.value && !uploadingPhotoState.value,
                                isRecording = recordingState.value,
                                onRecordingStart = {
                                    micCancelledState.value = false
                                    onMicPressStart(
                                        context,
                                        micPermissionLauncher,
                                        recorder,
                                        voicePlayer,
                                        recordingState,
                                        recordingStartState,
                                        recordingMsState,
                                        playingState,
                                        errorState,
                                    )
                                },
                                onRecordingEnd = {
                                    if (micCancelledState.value) {
                                        micCancelledState.value = false
                                    } else {
                                        stopRecordingAndSend(
                                            recorder,
                                            recordingState,
                                            recordingMsState,
                                            errorState,
                                            scope,
                                            model,
                                            chatKey,
                                            sendingVoiceState,
                                            chatState,
                                        )
                                    }
                                },
                            )
                        }
                    }
                    // The hold-to-record hint shows only when the draft is empty and no recording
                    // is running.
                    if (!recordingState.value && messageTextState.value.isBlank()) {
                        Text(
                            "Удерживайте микрофон, чтобы записать голосовое",
                            color = muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Plain accessors for state holders, so the helpers below take MutableState parameters rather than
 * delegated variables.
 */
private fun readChat(state: MutableState<ChatDto?>): ChatDto? {
    return state.value
}

private fun readDraft(state: MutableState<String>): String {
    return state.value
}

private fun readMessageText(state: MutableState<String>): String {
    return state.value
}

private fun readErrorText(state: MutableState<String?>): String? {
    return state.value
}

private fun readError(state: MutableState<String?>): String? {
    return state.value
}

private fun readRecording(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRecording(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRecordStart(state: MutableLongState): Long {
    return state.longValue
}

private fun readRecordSeconds(state: MutableIntState): Int {
    return state.intValue
}

internal fun readStatus(state: MutableState<String?>): String? {
    return state.value
}

private fun readSending(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMenuOpen(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readActionMessage(state: MutableState<MessageDto?>): MessageDto? {
    return state.value
}

private fun readEditing(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Setters matching the readers above; the long and int variants write MutableLongState and
 * MutableIntState without boxing.
 */
private fun setChat(state: MutableState<ChatDto?>, value: ChatDto?) { state.value = value }
private fun setError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setStatus(state: MutableState<String?>, value: String?) { state.value = value }
private fun setRecordStartTime(state: MutableLongState, value: Long) { state.longValue = value }
private fun setRecordSeconds(state: MutableIntState, value: Int) { state.intValue = value }
private fun setActionMessage(state: MutableState<MessageDto?>, value: MessageDto) { state.value = value }

private fun onPhotoPicked(
    scope: CoroutineScope,
    context: Context,
    model: AppModel,
    responseId: String,
    sendingState: MutableState<Boolean>,
    chatState: MutableState<ChatDto?>,
    errorState: MutableState<String?>,
    uri: Uri?
) {
    // A null uri means the picker closed without a choice, so nothing is launched.
    if (uri == null) return
    // uploadChatPhoto manages the uploading flag and the temporary file itself.
    scope.launch {
        uploadChatPhoto(context, uri, model, responseId, sendingState, chatState, errorState)
    }
}

private fun uploadVoiceFile(
    scope: CoroutineScope,
    model: AppModel,
    responseId: String,
    sendingState: MutableState<Boolean>,
    chatState: MutableState<ChatDto?>,
    errorState: MutableState<String?>,
    file: File,
    durationMs: Int
) {
    scope.launch {
        // While sending is true the mic, photo and send buttons are disabled, and a successful
        // poll leaves the error line alone.
        setSending(sendingState, true)
        try {
            model.api().uploadVoice(responseId, file, durationMs)
            // The recorded file is removed as soon as the upload returns, before the reload, and
            // again in the ApiCallException branch; deleting a file that is already gone returns
            // false without throwing.
            file.delete()
            // Reload the chat so the uploaded voice message shows up
            setChat(chatState, model.api().get<ChatDto>("/responses/$responseId"))
        } catch (e: ApiCallException) {
            setError(errorState, e.message)
            file.delete()
        } finally {
            setSending(sendingState, false)
        }
    }
}

private fun stopRecordingAndSend(
    voiceCapture: VoiceCapture,
    recording: MutableState<Boolean>,
    recSeconds: MutableIntState,
    errorState: MutableState<String?>,
    localScope: CoroutineScope,
    appModel: AppModel,
    responseId: String,
    sendingState: MutableState<Boolean>,
    chatState: MutableState<ChatDto?>
) {
    // Returns early only when both the capture and the flag report no recording, so a release
    // after the one-minute automatic send, which already cleared the flag, does nothing as long as
    // the capture also reports stopped.
    if (!voiceCapture.isRecording() && !recording.value) return

    // The code treats a null result as a recording too short to send; otherwise the result holds
    // the file and its duration in milliseconds, destructured below.
    val result = voiceCapture.stop()
    // Flags are reset before the null check, so the screen leaves recording mode even when nothing
    // is sent.
    recording.value = false
    recSeconds.value = 0

    if (result == null) {
        errorState.value = "Слишком короткая запись — удерживайте дольше"
        return
    }
    val (file, durationMs) = result
    uploadVoiceFile(
        localScope,
        appModel,
        responseId,
        sendingState,
        chatState,
        errorState,
        file,
        durationMs
    )
}

/**
 * Discards the capture without producing a file, so nothing is uploaded.
 */
private fun cancelRecording(
    voiceCapture: VoiceCapture,
    recording: MutableState<Boolean>,
    recSeconds: MutableIntState
) {
    voiceCapture.cancel()
    recording.value = false
    recSeconds.value = 0
}

private fun beginCapture(
    capture: VoiceCapture,
    player: VoicePlayer,
    recording: MutableState<Boolean>,
    recordStart: MutableLongState,
    recordSeconds: MutableIntState,
    statusState: MutableState<String?>,
    errorState: MutableState<String?>
) {
    // A press while a recording is already running, by either the capture or the flag, is ignored.
    if (capture.isRecording() || readRecording(recording)) {
        return
    }
    try {
        // capture.start runs first; if it throws, none of the state below is set and the catch
        // cancels the capture and keeps the flag false. Setting the start time and the flag
        // changes the keys of the timer effect in ChatScreen, which then counts from this moment.
        capture.start()
        setRecordStartTime(recordStart, System.currentTimeMillis())
        setRecordSeconds(recordSeconds, 0)
        setRecording(recording, true)
        // statusState is the playing-id holder here, so stopping the player and clearing it keep
        // no bubble marked as playing.
        player.stop()
        setStatus(statusState, null)
        setError(errorState, null)
    } catch (exception: Exception) {
        setError(errorState, "Не удалось начать запись")
        capture.cancel()
        setRecording(recording, false)
    }
}

private fun onMicPressStart(
    context: Context,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    capture: VoiceCapture,
    player: VoicePlayer,
    recording: MutableState<Boolean>,
    recordStart: MutableLongState,
    recordSeconds: MutableIntState,
    statusState: MutableState<String?>,
    errorState: MutableState<String?>
) {
    // Without the permission, this press only asks for it and does not start recording.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        beginCapture(
            capture,
            player,
            recording,
            recordStart,
            recordSeconds,
            statusState,
            errorState
        )
        return
    }
    micPermission.launch(Manifest.permission.RECORD_AUDIO)
}

// Own messages can be deleted within 3 minutes after sending
private fun canDeleteMessage(currentUserId: String, message: MessageDto): Boolean {
    if (message.senderId != currentUserId) return false
    if (message.kind == "deleted") return false
    // createdAt is compared with System.currentTimeMillis, so it is epoch milliseconds. Example: a
    // message sent 170 s ago gives 170,000, within 180,000, and can be deleted; at 181 s it
    // cannot.
    return System.currentTimeMillis() - message.createdAt <= 180000L
}

// The actions menu opens for own messages and for others' text messages
internal fun openMessageActions(
    currentUserId: String,
    menuMsg: MutableState<MessageDto?>,
    msg: MessageDto
) {
    // Deleted messages and system messages never open the menu, nor do another user's non-text
    // messages. The dialog then picks the actions, so an own voice message older than three
    // minutes opens with "Действий нет".
    if (msg.kind != "deleted" && msg.senderId != "system" &&
        (msg.senderId == currentUserId || msg.kind == "text")
    ) {
        setActionMessage(menuMsg, msg)
    }
}

// Starts or stops playback of a voice message. The audio is cached in the app's
// cache dir and downloaded again only when the cached file is missing or too small.
internal fun chatScreenTogglePlay(
    player: VoicePlayer,
    scope: CoroutineScope,
    playingIdState: MutableState<String?>,
    context: Context,
    model: AppModel,
    errorState: MutableState<String?>,
    messageId: String,
) {
    // A tap on the playing message stops it; a tap on any other message goes to the
    // download-or-play path below.
    if (playingIdState.value == messageId) {
        player.stop()
        playingIdState.value = null
        return
    }
    scope.launch {
        try {
            // The cache file name comes from the message id, so each message is fetched once and
            // reused.
            val file = File(context.cacheDir, "voice_" + messageId + ".m4a")
            // A file shorter than 200 bytes counts as not cached and is downloaded again,
            // overwriting it.
            if (!(file.exists() && file.length() >= 200L)) {
                val bytes = model.api().downloadBytes("/media/messages/" + messageId + "/audio")
                file.writeBytes(bytes)
            }
            // The completion callback clears the playing id. The id is set only after play
            // returns, so if play throws, the catch leaves it null.
            player.play(messageId, file) { playingIdState.value = null }
            playingIdState.value = messageId
        } catch (e: ApiCallException) {
            errorState.value = e.message
            playingIdState.value = null
        } catch (e: Exception) {
            errorState.value = "Не удалось воспроизвести"
            playingIdState.value = null
        }
    }
}

// Body of the dialog with the actions of a long-pressed message.
@Composable
internal fun chatScreenActions(
    canCopy: Boolean,
    context: Context,
    message: MessageDto,
    canDelete: Boolean,
    scope: CoroutineScope,
    model: AppModel,
    player: VoicePlayer,
    chatId: String,
    menuMessageState: MutableState<MessageDto?>,
    playingId: MutableState<String?>,
    chat: MutableState<ChatDto?>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (canCopy) {
            // Copies the message text as a plain clip labelled "Сообщение", confirms with a toast
            // and closes the dialog.
            TextButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Сообщение", message.text))
                    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                    menuMessageState.value = null
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Копировать")
            }
        }
        if (canDelete) {
            TextButton(
                onClick = {
                    menuMessageState.value = null
                    scope.launch {
                        chatMenuDeleteAndReload(model, message, player, chatId, playingId, chat, error)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Удалить")
            }
        }
        if (!canCopy && !canDelete) {
            Text("Действий нет", color = muted)
        }
    }
}

/**
 * Clearing the chosen message hides the action dialog.
 */
@Composable
internal fun chatScreenCloseButton(menuMessageState: MutableState<MessageDto?>) {
    TextButton(onClick = { menuMessageState.value = null }) {
        Text("Закрыть")
    }
}

@Composable
internal fun chatScreenTopBar(onBack: () -> Unit, chatState: MutableState<ChatDto?>) {
    val title = chatState.value?.peerName ?: "Чат"
    val chat = chatState.value
    // Once the chat is loaded the top bar shows the peer's name and formatted phone; before that
    // the title is "Чат" with no phone.
    AppTopBar(title, onBack, if (chat != null) formatPhone(chat.peerPhone) else null)
}

/**
 * Runs ChatResponseAccept without the runCatching wrapper that the "Согласен" button puts around
 * it.
 */
private fun launchAcceptResponse(
    scope: CoroutineScope,
    model: AppModel,
    responseId: String,
    chat: MutableState<ChatDto?>,
    error: MutableState<String?>
) {
    scope.launch {
        ChatResponseAccept(model, responseId, chat, error).accept()
    }
}

private fun launchSetPrice(
    scope: CoroutineScope,
    priceFromText: MutableState<String>,
    priceToText: MutableState<String>,
    model: AppModel,
    responseId: String,
    chat: MutableState<ChatDto?>,
    error: MutableState<String?>
) {
    // A price that is empty or not an integer returns before anything is launched, so no
    // request is made and error is left as it was.
    val priceFrom = priceFromText.value.toIntOrNull() ?: return
    // Without a valid second value the first one is used for both
    val priceTo = priceToText.value.toIntOrNull() ?: priceFrom
    scope.launch {
        model.updateChatPrice(responseId, priceFrom, priceTo, chat, error)
    }
}

/**
 * Launches sendPriceAndReload for the response in the given scope.
 */
private fun launchFreeHelp(
    scope: CoroutineScope,
    model: AppModel,
    responseId: String,
    chat: MutableState<ChatDto?>,
    error: MutableState<String?>
) {
    scope.launch {
        sendPriceAndReload(model, responseId, chat, error)
    }
}

private fun launchSendMessage(
    scope: CoroutineScope,
    messageText: MutableState<String>,
    model: AppModel,
    responseId: String,
    chat: MutableState<ChatDto?>,
    error: MutableState<String?>
) {
    // The draft is trimmed and sent trimmed; a blank draft returns without launching.
    val text = messageText.value.trim()
    if (text.isEmpty()) return
    scope.launch {
        // messageText goes along to sendMessageAndReload; this function itself does not clear it.
        sendMessageAndReload(model, responseId, text, messageText, chat, error)
    }
}

@Composable
private fun SendButton(enabled: Boolean, onClick: () -> Unit) {
    // Colour and clickability both follow enabled; when disabled the circle uses line as
    // background and taps are ignored.
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(if (enabled) pine else line)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Отправить",
            tint = if (enabled) Color.White else muted
        )
    }
}

// Press and hold to record a voice message: the press starts it, the release ends it.
@Composable
private fun HoldMicButton(enabled: Boolean, isRecording: Boolean, onRecordingStart: () -> Unit, onRecordingEnd: () -> Unit) {
    // rememberUpdatedState lets the gesture block, keyed only on enabled, call the latest
    // callbacks without restarting the detector on every recomposition.
    val start by rememberUpdatedState(onRecordingStart)
    val end by rememberUpdatedState(onRecordingEnd)
    val image = drawableBitmap(R.drawable.ic_mic)
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(if (isRecording) brick else if (enabled) pine else line)
            .pointerInput(enabled) {
                // With enabled false no detector runs, and pointerInput restarts when enabled
                // changes. tryAwaitRelease returns on release or on cancellation, and end runs in
                // both cases, so a gesture that is cancelled still ends the recording.
                if (enabled) detectTapGestures(onPress = {
                    start()
                    tryAwaitRelease()
                    end()
                })
            }
            .semantics { contentDescription = "Микрофон" },
        contentAlignment = Alignment.Center
    ) {
        // When the bitmap cannot be loaded the button shows no icon.
        if (image != null) Icon(image, null, Modifier.size(24.dp), tint = Color.White)
    }
}

// A voice message: a tap plays or stops it; the long press opens the sender's actions.
@Composable
internal fun VoiceMessageBubble(mine: Boolean, durationMs: Int?, isPlaying: Boolean, onPlay: () -> Unit, onAction: (() -> Unit)?) {
    // Corners go topStart, topEnd, bottomEnd, bottomStart: own bubbles get the sharp 6dp corner
    // bottom-end, others bottom-start.
    val shape = RoundedCornerShape(18.dp, 18.dp, if (mine) 6.dp else 18.dp, if (mine) 18.dp else 6.dp)
    val image = drawableBitmap(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
    // Other users' bubbles get a border; onAction null leaves the bubble without a long-click
    // action.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(if (mine) pine else cardWhite)
            .then(if (!mine) Modifier.border(1.dp, line, shape) else Modifier)
            .combinedClickable(onClick = onPlay, onLongClick = onAction)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (image != null) Icon(image, if (isPlaying) "Пауза" else "Слушать", Modifier.size(24.dp), tint = if (mine) Color.White else ink)
        // A missing duration is shown as zero.
        Text(formatDuration(durationMs ?: 0), color = if (mine) Color.White else ink, style = MaterialTheme.typography.bodyLarge)
    }
}

private suspend fun chatMenuDeleteAndReload(
    model: AppModel,
    menuMessage: MessageDto,
    player: VoicePlayer,
    responseId: String,
    playingId: MutableState<String?>,
    chat: MutableState<ChatDto?>,
    error: MutableState<String?>,
) {
    try {
        model.api().post<OkDto>("/messages/${menuMessage.id}/delete", OkDto())
        // If the deleted message is the one playing, playback stops and the id clears before the
        // reload.
        if (playingId.value == menuMessage.id) {
            player.stop()
            playingId.value = null
        }
        chat.value = model.api().get<ChatDto>("/responses/$responseId")
    } catch (e: ApiCallException) {
        error.value = e.message
    }
}

private suspend fun uploadChatPhoto(context: Context, uri: Uri, model: AppModel, responseId: String, sendingPhoto: MutableState<Boolean>, chat: MutableState<ChatDto?>, error: MutableState<String?>) {
    // The uploading flag disables the mic, photo and send buttons until the outer finally resets
    // it.
    sendingPhoto.value = true
    try {
        val file = compressOrderPhoto(context, uri)
        // The inner finally deletes the compressed file whether the upload and reload succeed or
        // throw; the outer catches then turn the failure into a message.
        try {
            model.api().uploadChatPhoto(responseId, file)
            val detail = model.api().get<ChatDto?>("/responses/$responseId")
            chat.value = detail
        } finally {
            file.delete()
        }
    } catch (e: ApiCallException) {
        error.value = e.message
    } catch (e: Exception) {
        // Failures outside the API, for example during compression, show their own message or a
        // fallback when they have none.
        error.value = e.message ?: "Не удалось отправить фото"
    } finally {
        sendingPhoto.value = false
    }
}

internal suspend fun cancelOrder(
    model: AppModel,
    current: OrderDetail,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    orderId: String,
    order: MutableState<OrderDetail?>,
    error: MutableState<String?>
) {
    // busy covers only the cancel request: reloadOrder launches a new coroutine and returns, so
    // busy is false again before the refreshed order arrives.
    busy.value = true
    try {
        val api = model.api()
        val body = api.json.encodeToString(OkDto.serializer(), OkDto())
        withContext(Dispatchers.IO) {
            sendRequest(api, "/orders/${current.id}/cancel", "POST", body)
        }
        reloadOrder(scope, model, orderId, order, error)
    } catch (e: ApiCallException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}

internal suspend fun confirmOrder(
    model: AppModel,
    current: OrderDetail,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    orderId: String,
    order: MutableState<OrderDetail?>,
    error: MutableState<String?>
) {
    busy.value = true
    try {
        val api = model.api()
        val path = "/orders/${current.id}/confirm"
        val body = api.json.encodeToString(OkDto.serializer(), OkDto())
        // Same request flow as Api.call, written out with explicit serializers: bearer header for
        // a non-blank token, POST with the body, ErrorBody message or "Ошибка <code>" on failure,
        // and IOException mapped to code 0.
        withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(api.base() + path)
                if (!api.token.isNullOrBlank()) {
                    builder.header("Authorization", "Bearer ${api.token}")
                }
                builder.post(body.toRequestBody(api.media))
                api.http.newCall(builder.build()).execute().use { response ->
                    val text = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        // Текст ошибки из ответа сервиса, если его удалось разобрать
                        val message = runCatching {
                            api.json.decodeFromString(ErrorBody.serializer(), text).error
                        }.getOrNull()
                        throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                    }
                    // The decoded OkDto is not used afterwards; decoding only requires the reply
                    // to parse.
                    api.json.decodeFromString(OkDto.serializer(), text)
                }
            } catch (e: ApiCallException) {
                throw e
            } catch (e: IOException) {
                throw ApiCallException(
                    "Служба не отвечает. Проверьте, что она запущена, а адрес верный.",
                    0
                )
            }
        }
        reloadOrder(scope, model, orderId, order, error)
    } catch (e: ApiCallException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}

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
    busy.value = true
    try {
        val api = model.api()
        // Stars come from the five-star selector, which starts at five, and the text may be empty
        // because the field is optional.
        val body = api.json.encodeToString(ReviewBody.serializer(), ReviewBody(stars.intValue, review.value))
        withContext(Dispatchers.IO) {
            api.postOkDto("/orders/${current.id}/review", "POST", body)
        }
        // As in cancelOrder, the reload is only launched, so busy clears before the new detail
        // arrives.
        reloadOrder(scope, model, orderId, order, error)
    } catch (e: ApiCallException) {
        error.value = e.message
    } finally {
        busy.value = false
    }
}
