/*
 * Support-ticket screens: an entry card with an unread mark, the ticket list with a dialog for a
 * new ticket, and a single ticket with its messages and a reply box. The list and create requests
 * are built here by hand with the Api's shared client, Json and media type, following the same
 * rules. A Bearer header is added only for a non-blank token. A non-2xx status gives the server's
 * ErrorBody text or "Ошибка <code>", and an IOException gives code 0. Screens run these blocking
 * calls inside withContext(Dispatchers.IO). The list and ticket screens log out on a 401 and put
 * any other ApiCallException message into an error state.
 */
package ru.dornevel.doska.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.SupportCreateBody
import ru.dornevel.doska.data.SupportTicketCard
import ru.dornevel.doska.data.SupportTicketDetail
import ru.dornevel.doska.data.SupportTicketList
import ru.dornevel.doska.notify.ActiveScreenTracker

/** Карточка в кабинете: вход в обращения; отмечает, если поддержка ответила. */
@Composable
fun SupportEntryCard(model: AppModel, onOpen: () -> Unit) {
  var unread by remember { mutableStateOf(false) }
  // This reruns when the token changes. runCatching swallows every failure, a 401 included, so
  // this card never logs out.
  LaunchedEffect(model.token) {
    // The mark is a hint only: a failed load leaves the card without it.
    runCatching {
      val api = model.api()
      // requestSupportTickets blocks, hence the IO switch. The mark shows if any ticket is unread.
      unread = withContext(Dispatchers.IO) { requestSupportTickets(api, "/support/tickets", "GET", null) }.tickets.any { it.unread }
    }
  }
  SoftCard(onClick = onOpen) {
    Text("Поддержка", style = MaterialTheme.typography.titleSmall)
    Text("Проблема или предложение — напишите нам", style = MaterialTheme.typography.bodySmall, color = muted)
    if (unread) Text("Есть новый ответ", style = MaterialTheme.typography.bodySmall, color = pine)
  }
}

/** Список обращений пользователя и новое обращение. */
@Composable
fun SupportScreen(model: AppModel, onBack: () -> Unit, onOpenTicket: (String) -> Unit) {
  // Null means not loaded yet or failed; the list section below stays hidden until a list arrives.
  var tickets by remember { mutableStateOf<List<SupportTicketCard>?>(null) }
  val composeOpen = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }

  // Runs each time the list comes back on screen, so a ticket answered meanwhile shows its status.
  LaunchedEffect(Unit) {
    try {
      val api = model.api()
      tickets = withContext(Dispatchers.IO) { requestSupportTickets(api, "/support/tickets", "GET", null) }.tickets
    } catch (e: ApiCallException) {
      // Only ApiCallException is caught here: a 401 logs out, and anything else shows its message
      // above the list.
      if (e.code == 401) model.logout() else error.value = e.message
    }
  }

  // The dialog shares this screen's error state, so a failed send shows both in the dialog and in
  // the list. Its remembered kind and text leave composition when it closes, so each opening
  // starts blank with "problem".
  if (composeOpen.value) NewTicketDialog(model, onOpenTicket, composeOpen, error)

  Scaffold(topBar = { AppTopBar("Поддержка", onBack) }, containerColor = paper) { padding ->
    LazyColumn(
      Modifier.fillMaxSize().padding(padding),
      contentPadding = PaddingValues(20.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      item {
        Text("Опишите проблему или предложение. Мы отвечаем здесь же.", color = muted, style = MaterialTheme.typography.bodyMedium)
      }
      item { BigButton("Написать в поддержку") { composeOpen.value = true } }
      item { ErrorText(error.value) }
      val list = tickets
      // An empty list gets a hint. A loaded list gets a title and one card per ticket, and each
      // card opens its ticket by id.
      if (list != null && list.isEmpty()) {
        item {
          Text(text = "Обращений пока нет.", color = muted, style =
            MaterialTheme.typography.bodyMedium)
        }
      } else if (list != null) {
        item {
          SectionTitle(title = "Ваши обращения")
        }
        items(list) { ticket ->
          SoftCard(onClick = { onOpenTicket(ticket.id) }) { TicketContent(ticket) }
        }
      }
    }
  }
}

@Composable
private fun TicketContent(ticket: SupportTicketCard) {
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
    Text(supportKindTitle(ticket.kind), style = MaterialTheme.typography.titleSmall)
    // Only the "answered" status is drawn in pine; every other status is muted.
    Pill(supportStatusTitle(ticket.status), if (ticket.status == "answered") pine else muted)
  }
  if (ticket.preview.isNotBlank()) Text(ticket.preview, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
  // An unread ticket adds "новый ответ" after its time and turns the line pine.
  Text(
    if (ticket.unread) "${formatWhen(ticket.updatedAt)} · новый ответ" else formatWhen(ticket.updatedAt),
    style = MaterialTheme.typography.bodySmall,
    color = if (ticket.unread) pine else muted,
  )
}

/** Одно обращение: переписка и ответ. */
@Composable
fun SupportTicketScreen(model: AppModel, ticketId: String, onBack: () -> Unit) {
  val detail = remember { mutableStateOf<SupportTicketDetail?>(null) }
  val reply = remember { mutableStateOf("") }
  val busy = remember { mutableStateOf(false) }
  val error = remember { mutableStateOf<String?>(null) }
  val scope = rememberCoroutineScope()

  // While this ticket is open a push about it is not shown (DoskaFirebaseService reads the id).
  DisposableEffect(ticketId) {
    // The id is set when the effect enters composition and is handed to onSupportTicketDispose for
    // the dispose result. A new ticketId reruns both.
    ActiveScreenTracker.openSupportTicketId = ticketId
    onSupportTicketDispose(ticketId)
  }
  LaunchedEffect(ticketId) {
    try {
      val api = model.api()
      // Errors get the same handling as the list; only ApiCallException is caught.
      detail.value = withContext(Dispatchers.IO) { api.getSupportTicket("/support/tickets/$ticketId", "GET", null) }
    } catch (e: ApiCallException) {
      if (e.code == 401) model.logout() else error.value = e.message
    }
  }

  val current = detail.value
  Scaffold(
    topBar = { AppTopBar("Обращение", onBack, current?.let { supportKindTitle(it.kind) }) },
    containerColor = paper,
  ) { padding ->
    Column(Modifier.keyboardScroll(padding), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // Until the ticket loads, the column shows the error, or "Загрузка…" when there is none, and
      // return@Column skips the rest of the body.
      if (current == null) {
        ErrorText(error.value)
        if (error.value == null) Text("Загрузка…", color = muted)
        return@Column
      }
      Pill(supportStatusTitle(current.status), if (current.status == "answered") pine else muted)
      current.messages.forEach { m ->
        SoftCard {
          // Admin messages are labeled "Поддержка" in pine, and the user's own are labeled "Вы" in
          // muted.
          Text(
            if (m.fromAdmin) "Поддержка · ${formatWhen(m.createdAt)}" else "Вы · ${formatWhen(m.createdAt)}",
            style = MaterialTheme.typography.bodySmall,
            color = if (m.fromAdmin) pine else muted,
          )
          Text(m.text, style = MaterialTheme.typography.bodyMedium)
        }
      }
      AppField(value = reply.value, onValueChange = { reply.value = it }, label = "Ваш ответ", singleLine = false, maxLines = 6)
      // The button is disabled while busy or while the reply is blank. The send runs in the
      // screen's coroutine scope, with the busy, reply, detail and error states passed along.
      BigButton("Отправить", enabled = !busy.value && reply.value.isNotBlank()) {
        scope.launch { sendSupportReply(model, ticketId, busy, reply, detail, error) }
      }
      ErrorText(error.value)
    }
  }
}

@Composable
private fun NewTicketDialog(
  model: AppModel,
  onOpenTicket: (String) -> Unit,
  composeOpen: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  // A new ticket starts as a "problem". The chips switch between "problem" and "idea", with
  // exactly one selected.
  var kind by remember { mutableStateOf("problem") }
  var text by remember { mutableStateOf("") }
  var sending by remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()
  AlertDialog(
    onDismissRequest = { composeOpen.value = false },
    title = {
      Text(text = "Написать в поддержку")
    },
    text = {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          listOf("problem", "idea").forEach { k ->
            FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(supportKindTitle(k)) })
          }
        }
        AppField(value = text, onValueChange = { text = it }, label = "Текст обращения", singleLine = false, maxLines = 6)
        ErrorText(error.value)
      }
    },
    confirmButton = {
      TextButton(
        enabled = !sending && text.isNotBlank(),
        onClick = {
          scope.launch {
            // sending disables the button for the whole call, and the old error is cleared first.
            // The text is sent trimmed.
            sending = true
            error.value = null
            createSupportTicket(model, kind, text.trim(), onOpenTicket, composeOpen, error)
            // This runs after createSupportTicket returns, whether it succeeded or put its message
            // into error.
            sending = false
          }
        },
      ) {
        Text(text = "Отправить")
      }
    },
    dismissButton = {
      TextButton(onClick = { composeOpen.value = false }) {
        Text(text = "Отмена")
      }
    },
  )
}

/**
 * Any method other than "POST" sends a GET and ignores body. A POST with a null body sends "{}".
 */
private suspend fun requestSupportTickets(
    api: Api,
    path: String,
    method: String,
    body: String?
): SupportTicketList = try {
    // Only the ticket list calls this, always with GET and a null body.
    val request = Request.Builder().url(api.base() + path)
    if (!api.token.isNullOrBlank()) request.header("Authorization", "Bearer ${api.token}")
    if (method == "POST") request.post((body ?: "{}").toRequestBody(api.media)) else request.get()
    // execute() blocks the calling thread, and this function doesn't switch dispatchers.
    api.http.newCall(request.build()).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // A non-2xx status throws with the server's ErrorBody text, or "Ошибка 500" when a 500
        // arrives with an HTML or empty body.
        if (!response.isSuccessful) {
            val error = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }.getOrNull()
                ?: "Ошибка ${response.code}"
            throw ApiCallException(error, response.code)
        }
        // A 2xx body that is not a SupportTicketList throws from decodeFromString. That exception
        // is passed on unchanged, since only ApiCallException and IOException are handled here.
        api.json.decodeFromString(SupportTicketList.serializer(), text)
    }
} catch (e: ApiCallException) {
    // This is caught first, so a status error keeps its text and code rather than the generic one
    // below.
    throw e
} catch (e: IOException) {
    // IOException becomes code 0 with a fixed message. ApiCallException passes through as thrown.
    throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
}

/**
 * Closes the form and opens the ticket only on success. An ApiCallException goes to error instead;
 * any other exception propagates.
 */
private suspend fun createSupportTicket(model: AppModel, kind: String, text: String, onOpenTicket: (String) -> Unit, composeOpen: MutableState<Boolean>, error: MutableState<String?>) {
    try {
        val api = model.api()
        val body = SupportCreateBody(kind, text)
        // The body is encoded on the caller's dispatcher; only sending and reading run on IO.
        val payload = api.json.encodeToString(SupportCreateBody.serializer(), body)
        // execute() blocks the thread, so the call runs on the IO dispatcher.
        val detail = withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(api.base() + "/support/tickets")
                // The request is sent without Authorization when the token is null or blank.
                if (!api.token.isNullOrBlank()) request.header("Authorization", "Bearer ${api.token}")
                request.post(payload.toRequestBody(api.media))
                api.http.newCall(request.build()).execute().use { response ->
                    val responseText = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        val message = runCatching { api.json.decodeFromString(ErrorBody.serializer(), responseText).error }.getOrNull()
                            ?: "Ошибка ${response.code}"
                        throw ApiCallException(message, response.code)
                    }
                    // A 2xx answer is read as the new ticket's detail, whose id is opened next.
                    api.json.decodeFromString(SupportTicketDetail.serializer(), responseText)
                }
            } catch (e: ApiCallException) {
                throw e
            } catch (e: IOException) {
                // Code 0 marks a transport failure with no HTTP status.
                throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
            }
        }
        // The form closes before navigation, and only after a ticket came back.
        composeOpen.value = false
        onOpenTicket(detail.id)
    } catch (e: ApiCallException) {
        // The message, or the code-0 text on a network failure, goes into the shared error, and
        // the dialog stays open showing it.
        error.value = e.message
    }
}
