/*
 * Builds the read-only browsing pages of the admin console in Compose, along with the HTTP helpers
 * that some of them use. Each page keeps its data and an error string in remembered state. It
 * starts its load in a LaunchedEffect keyed by Unit, a search query or an id, and draws ErrorText
 * above the content. Detail pages stop the Column until their data arrives. List pages start from
 * an empty object and show a placeholder line. The local request helpers build calls from Api's
 * base URL, token, OkHttp client and JSON instance. Every page turns a failure into display text
 * through adminLoadText. Row taps hand an AdminDest to the caller's open callback, and phone
 * buttons pass the number to the system dialer.
 */
package ru.dornevel.doska.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.AdminCalls
import ru.dornevel.doska.data.AdminChatDetail
import ru.dornevel.doska.data.AdminChats
import ru.dornevel.doska.data.AdminMarketplaceRow
import ru.dornevel.doska.data.AdminOrderDetail
import ru.dornevel.doska.data.AdminOrderRow
import ru.dornevel.doska.data.AdminOrders
import ru.dornevel.doska.data.AdminOverview
import ru.dornevel.doska.data.AdminReviews
import ru.dornevel.doska.data.AdminSupportDetail
import ru.dornevel.doska.data.AdminSupportList
import ru.dornevel.doska.data.AdminUserDetail
import ru.dornevel.doska.data.AdminUsers
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.voice.VoicePlayer

/** Calls an admin endpoint with the stored token and decodes the user list; failures become ApiCallException. */
private fun requestAdminUsers(api: Api, path: String, method: String, body: String?): AdminUsers {
    // execute() blocks the calling thread, which is why AdminUsersPage wraps this call in
    // withContext(Dispatchers.IO).
    try {
        // Only the exact string POST sends a body, and a null body becomes {}. Any other method
        // value, lowercase post included, becomes a GET. The Authorization header is left out when
        // the token is null or blank.
        val req = Request.Builder().url(api.base() + path)
            .apply { if (!api.token.isNullOrBlank()) header("Authorization", "Bearer ${api.token}") }
            .apply { if (method == "POST") post((body ?: "{}").toRequestBody(api.media)) else get() }
            .build()
        // use closes the response on every path, including the throw and the return from inside
        // the lambda. A missing body is read as the empty string.
        api.http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // If the error body is empty or is not valid ErrorBody JSON, the message falls
                // back to the status, so a bare 502 shows as Ошибка 502.
                val msg = runCatching { api.json.decodeFromString(ErrorBody.serializer(), text).error }
                    .getOrNull() ?: "Ошибка ${resp.code}"
                throw ApiCallException(msg, resp.code)
            }
            // Decoding errors are not IOException, so neither catch clause takes them and they
            // reach the caller unchanged.
            return api.json.decodeFromString(AdminUsers.serializer(), text)
        }
    } catch (e: ApiCallException) {
        // This clause comes first so an ApiCallException raised above keeps its server message and
        // code and never reaches the IOException mapping.
        throw e
    } catch (e: IOException) {
        // Connection refusals, timeouts and unreachable hosts all become one fixed message with
        // code 0, a code no HTTP response carries.
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}

/** Список заказов. POST без тела → `{}`, GET → без тела. */
private suspend fun fetchAdminOrders(api: Api, path: String, method: String, body: String?): AdminOrders = withContext(Dispatchers.IO) {
    // Follows the same request and error flow as requestAdminUsers. Because this function is
    // suspend and moves itself to Dispatchers.IO, a page can call it straight from its effect.
    try {
        val req = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) req.header("Authorization", "Bearer ${api.token}")
        if (method == "POST") {
            req.post((body ?: "{}").toRequestBody(api.media))
        } else {
            req.get()
        }
        // return@withContext leaves the IO block from inside use, and the response is closed
        // first.
        api.http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull() ?: "Ошибка ${resp.code}"
                throw ApiCallException(msg, resp.code)
            }
            return@withContext api.json.decodeFromString<AdminOrders>(text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}

/** Детали заказа (может быть null). POST без тела → `{}`, GET → без тела. */
private suspend fun fetchAdminOrderDetail(api: Api, path: String, method: String, body: String?): AdminOrderDetail? = withContext(Dispatchers.IO) {
    // The request is built exactly as in fetchAdminOrders; only the decoded type differs.
    try {
        val req = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) req.header("Authorization", "Bearer ${api.token}")
        if (method == "POST") {
            req.post((body ?: "{}").toRequestBody(api.media))
        } else {
            req.get()
        }
        api.http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull() ?: "Ошибка ${resp.code}"
                throw ApiCallException(msg, resp.code)
            }
            // Decoding to the nullable type lets a JSON null body yield null instead of failing.
            // AdminOrderPage then shows only its error line, which the success path has just
            // cleared.
            return@withContext api.json.decodeFromString<AdminOrderDetail?>(text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}

/** Список отзывов. POST без тела → `{}`, GET → без тела. */
private suspend fun fetchAdminReviews(api: Api, path: String, method: String, body: String?): AdminReviews = withContext(Dispatchers.IO) {
    // Uses the same flow as fetchAdminOrders, decoding into AdminReviews.
    try {
        val req = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) req.header("Authorization", "Bearer ${api.token}")
        if (method == "POST") {
            req.post((body ?: "{}").toRequestBody(api.media))
        } else {
            req.get()
        }
        api.http.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull() ?: "Ошибка ${resp.code}"
                throw ApiCallException(msg, resp.code)
            }
            return@withContext api.json.decodeFromString<AdminReviews>(text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}

/** Строка-ссылка админки: заголовок, пояснение, нажатие открывает страницу. */
@Composable
fun AdminLink(title: String, subtitle: String, onClick: () -> Unit) {
    // A subtitle that is blank or only whitespace is not drawn, so the card shows the title alone.
    SoftCard(onClick = onClick) {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        if (subtitle.isNotBlank()) Text(subtitle, color = muted, fontSize = 14.sp)
    }
}

/**
 * A card without a click handler, for blocks that only display data. Its content lambda runs in a
 * ColumnScope.
 */
@Composable
fun AdminCard(content: @Composable ColumnScope.() -> Unit) {
    SoftCard(content = content)
}

/** Набор номера: открывает звонилку, сам не звонит. */
private fun adminDial(context: Context, phone: String) {
    // ACTION_DIAL only fills in the dialer, so no call permission is involved. A plus sign is
    // always prepended: the digits 12345 become tel:+12345.
    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+$phone")))
}

/** Ошибка загрузки страницы; отмена (уход со страницы, новый поиск) ошибкой не считается. */
private fun Throwable.adminLoadText(model: AppModel): String? =
    if (this is CancellationException) null else adminText(model)

/**
 * The overview loads once each time the page enters composition and nothing retries, so after a
 * failure only the error shows until the page is opened again.
 */
@Composable
fun AdminStats(model: AppModel, mod: Modifier) {
    var overview by remember { mutableStateOf<AdminOverview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // On success the old error is cleared. On failure overview keeps its last value, here
        // null, so ErrorText is the only output.
        runCatching { adminStatsRequest(model.api(), "/admin/overview", "GET", null) }
            .onSuccess { overview = it; error = null }
            .onFailure { error = it.adminLoadText(model) }
    }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ErrorText(error)
        // Until overview arrives, the Column ends here, just below the error line.
        val ov = overview ?: return@Column
        AdminCard {
            // Each pair prints as label: count, one Text per metric in this fixed order. The
            // average rating is added only when it is non-null.
            listOf(
                "Людей" to ov.users,
                "Исполнителей" to ov.executors,
                "Ждут допуска" to ov.pendingExecutors,
                "Заказов открыто" to ov.ordersOpen,
                "В работе" to ov.ordersInProgress,
                "Ждут подтверждения" to ov.ordersAwaiting,
                "Выполнено" to ov.ordersDone,
                "Отменено" to ov.ordersCancelled,
                "Отказов" to ov.cancellations,
                "Переписок" to ov.chats,
                "Сообщений" to ov.messages,
                "Отзывов" to ov.reviews,
                "Подписок" to ov.subscriptions,
                "Оплат ждут" to ov.paymentsPending,
                "Оплат подтверждено" to ov.paymentsConfirmed,
                "Звонков сегодня" to ov.callsToday,
                "Обращений ждут ответа" to ov.supportOpen,
                "Паспортов ждут" to ov.marketplacePending,
            ).forEach { (label, n) -> Text("$label: $n") }
            ov.rating?.let { Text("Средняя оценка: $it") }
        }
        SectionTitle("По категориям")
        // An empty list gets a placeholder line, and the forEach below then draws nothing; the
        // same pattern repeats for cancellations.
        if (ov.categories.isEmpty()) Text("Пока пусто", color = muted)
        ov.categories.forEach { c ->
            Text("${c.title}: заказов ${c.orders}, выполнено ${c.done}")
        }
        SectionTitle("Последние отказы")
        if (ov.recentCancellations.isEmpty()) Text("Отказов нет.", color = muted)
        ov.recentCancellations.forEach { c ->
            AdminCard {
                Text("${c.categoryTitle} · ${c.executorName}")
                Text(formatWhen(c.createdAt), color = muted, fontSize = 14.sp)
            }
        }
    }
}

@Composable
fun AdminUsersPage(model: AppModel, mod: Modifier, open: (AdminDest) -> Unit) {
    // query holds the raw field text and is trimmed only when the URL is built. Adding a trailing
    // space still restarts the search, with the same effective query.
    var query by remember { mutableStateOf("") }
    var users by remember { mutableStateOf(AdminUsers()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Каждая правка строки поиска перезапускает запрос; прежний отменяется.
    LaunchedEffect(query) {
        // runCatching also catches the CancellationException from a superseded search.
        // adminLoadText maps it to null, which clears the error line rather than showing a
        // message.
        runCatching {
            // URLEncoder uses form encoding, so a b is sent as q=a+b and a literal plus sign as
            // %2B.
            val path = "/admin/users?q=" + URLEncoder.encode(query.trim(), "UTF-8")
            val api = model.api()
            // requestAdminUsers blocks, so it runs on Dispatchers.IO. model.api() is read before
            // the switch, on the effect's thread.
            withContext(Dispatchers.IO) { requestAdminUsers(api, path, "GET", null) }
        }
            .onSuccess { users = it; error = null }
            .onFailure { error = it.adminLoadText(model) }
    }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AppField(value = query, onValueChange = { query = it }, label = "Имя или номер")
        ErrorText(error)
        // users starts empty, so this line also shows until the first response arrives. A failed
        // search keeps the previous list.
        if (users.users.isEmpty()) Text("Никого не нашли.", color = muted)
        users.users.forEach { u ->
            AdminLink(
                u.name,
                "${formatPhone(u.phone)} · ${executorStatusTitle(u.executorStatus)}",
                onClick = { open(AdminDest.User(u.id)) },
            )
        }
    }
}

/** Перечитывает страницу человека; ошибка уходит в error. */
internal fun adminUserPageLoad(
    scope: CoroutineScope,
    model: AppModel,
    userId: String,
    detail: MutableState<AdminUserDetail?>,
    error: MutableState<String?>,
) {
    // The coroutine runs in the given scope and is not tied to the effect or click that called
    // this function, which returns before the request finishes. Results arrive only through the
    // two MutableState holders.
    scope.launch {
        runCatching { getAdminUserDetail(model.api(), "/admin/users/$userId", "GET", null) }
            .onSuccess { detail.value = it; error.value = null }
            .onFailure { error.value = it.adminLoadText(model) }
    }
}

@Composable
fun AdminUserPage(model: AppModel, id: String, mod: Modifier, open: (AdminDest) -> Unit) {
    // These are MutableState holders rather than delegated vars because adminUserPageLoad and the
    // approve and reject handlers receive the holders themselves; adminUserPageLoad writes detail
    // and error.
    val detail = remember { mutableStateOf<AdminUserDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // parentConsent starts false on every visit, can be changed only for a pending minor, and is
    // passed as the holder to approveAdminUser.
    val parentConsent = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    LaunchedEffect(id) { adminUserPageLoad(scope, model, id, detail, error) }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ErrorText(error.value)
        val d = detail.value ?: return@Column
        val u = d.user
        AdminCard {
            Text(u.name, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Text(formatPhone(u.phone))
            Pill(executorStatusTitle(u.executorStatus))
            if (u.isAdmin) Text("Администратор", color = muted)
            if (u.blocked) Text("Заблокирован", color = brick)
            u.rating?.let { Text("Рейтинг $it · отзывов ${u.reviewCount}", color = muted) }
            Text("С ${formatDay(u.createdAt)}", color = muted, fontSize = 14.sp)
            // The status none hides the marketplace line; every other value goes through
            // marketplaceStatusTitle.
            if (u.marketplaceStatus != "none") Text(marketplaceStatusTitle(u.marketplaceStatus), color = muted)
            if (d.categories.isNotEmpty()) Text(d.categories.joinToString(", "), color = muted)
            Text("Заказов: ${d.ordersAsCustomer} · откликов: ${d.responses} · отказов: ${d.cancellations}")
            // Parent details appear only for minors. The parent's number and call button appear
            // only when parentPhone is not blank.
            if (u.isMinor) {
                Text("Подросток 14–17", color = pine, fontWeight = FontWeight.Medium)
                if (u.parentName.isNotBlank()) Text("Родитель: ${u.parentName}", color = muted)
                if (u.parentPhone.isNotBlank()) {
                    Text(formatPhone(u.parentPhone), color = muted)
                    TextButton(onClick = { adminDial(context, u.parentPhone) }) { Text("Позвонить родителю") }
                }
            }
            TextButton(onClick = { adminDial(context, u.phone) }) { Text("Позвонить") }
            // Approve and reject controls exist only while executorStatus is exactly pending, and
            // the consent switch is added only for minors.
            if (u.executorStatus == "pending") {
                if (u.isMinor) {
                    SwitchRow("Согласие родителя получено", parentConsent.value, { parentConsent.value = it })
                }
                BigButton("Допустить") {
                    // The click handler launches into the page scope and returns at once; the
                    // handler works with the same holders the page reads.
                    scope.launch { approveAdminUser(model, u, parentConsent, scope, id, detail, error) }
                }
                TextButton(onClick = { scope.launch { rejectAdminUser(model, u, scope, id, detail, error) } }) {
                    Text("Отказать", color = brick)
                }
            }
        }
        SectionTitle("Последние заказы")
        if (d.recentOrders.isEmpty()) Text("Заказов нет.", color = muted)
        d.recentOrders.forEach { o -> AdminOrderLink(o, open) }
    }
}

/**
 * A shared row for the order list and the user page. The subtitle puts the description on its own
 * second line.
 */
@Composable
private fun AdminOrderLink(o: AdminOrderRow, open: (AdminDest) -> Unit) {
    AdminLink(
        "${o.categoryTitle} · ${statusTitle(o.status)}",
        "${o.customerName} · ${formatWhen(o.createdAt)}\n${o.description}",
        onClick = { open(AdminDest.Order(o.id)) },
    )
}

/**
 * Fetches the order list once, with no query or paging parameters; fetchAdminOrders already
 * switches to IO.
 */
@Composable
fun AdminOrdersPage(model: AppModel, mod: Modifier, open: (AdminDest) -> Unit) {
    var orders by remember { mutableStateOf(AdminOrders()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { fetchAdminOrders(model.api(), "/admin/orders", "GET", null) }
            .onSuccess { orders = it; error = null }
            .onFailure { error = it.adminLoadText(model) }
    }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ErrorText(error)
        if (orders.orders.isEmpty()) Text("Заказов нет.", color = muted)
        orders.orders.forEach { o -> AdminOrderLink(o, open) }
    }
}

@Composable
fun AdminOrderPage(model: AppModel, id: String, mod: Modifier, open: (AdminDest) -> Unit) {
    var detail by remember { mutableStateOf<AdminOrderDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(id) {
        runCatching { fetchAdminOrderDetail(model.api(), "/admin/orders/$id", "GET", null) }
            .onSuccess { detail = it; error = null }
            .onFailure { error = it.adminLoadText(model) }
    }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ErrorText(error)
        // A null detail, whether still loading or from a JSON null, stops the page after the error
        // line.
        val d = detail ?: return@Column
        val o = d.order
        AdminCard {
            Text(o.categoryTitle, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Pill(statusTitle(o.status))
            Text(o.description)
            if (o.address.isNotBlank()) Text(o.address, color = muted)
            // formatAgreedPrice can return null, and an order then gets no price line.
            formatAgreedPrice(o.agreedPrice, o.agreedPriceMax, o.agreedFree)?.let { Text("Цена: $it") }
            if (o.pensioner) Text("Пенсионер", color = pine)
            Text("Заказчик: ${o.customerName} · ${formatPhone(o.customerPhone)}")
            // The executor line depends only on executorName. A null executorPhone is formatted as
            // an empty string.
            if (o.executorName != null) {
                Text("Исполнитель: ${o.executorName} · ${formatPhone(o.executorPhone.orEmpty())}")
            }
            Text("Создан ${formatWhen(o.createdAt)}", color = muted, fontSize = 14.sp)
            d.doneAt?.let { Text("Выполнен ${formatWhen(it)}", color = muted, fontSize = 14.sp) }
            d.confirmedAt?.let { Text("Подтверждён ${formatWhen(it)}", color = muted, fontSize = 14.sp) }
        }
        // The review section appears only when reviewStars is set, and its text only when it is
        // not blank.
        d.reviewStars?.let { stars ->
            SectionTitle("Отзыв")
            AdminCard {
                Text("Оценка: $stars")
                if (!d.reviewText.isNullOrBlank()) Text(d.reviewText)
            }
        }
        SectionTitle("Отклики")
        if (d.responses.isEmpty()) Text("Откликов нет.", color = muted)
        // Each response row opens AdminDest.Chat with the response id, so a chat is addressed by
        // its response's id.
        d.responses.forEach { r ->
            AdminLink(
                "${r.executorName} · ${responseTitle(r.status)}",
                listOfNotNull(
                    formatPhone(r.executorPhone),
                    formatPriceOffer(r.price, r.priceMin, r.priceMax, r.isFree),
                    "сообщений ${r.messageCount}",
                ).joinToString(" · "),
                onClick = { open(AdminDest.Chat(r.id)) },
            )
        }
    }
}

@Composable
fun AdminChatsPage(model: AppModel, mod: Modifier, open: (AdminDest) -> Unit) {
    var chats by remember { mutableStateOf(AdminChats()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // AdminChatsLoader is built with the call parameters and then invoked by the trailing ().
        runCatching { AdminChatsLoader(model.api(), "/admin/chats", "GET", null)() }
            .onSuccess { chats = it; error = null }
            .onFailure { error = it.adminLoadText(model) }
    }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ErrorText(error)
        if (chats.chats.isEmpty()) Text("Переписок нет.", color = muted)
        chats.chats.forEach { c ->
            AdminLink(
                "${c.customerName} — ${c.executorName}",
                listOfNotNull(
                    "${c.categoryTitle} · сообщений ${c.messageCount}",
                    c.lastText?.takeIf { it.isNotBlank() },
                ).joinToString("\n"),
                onClick = { open(AdminDest.Chat(c.id)) },
            )
        }
    }
}

@Composable
fun AdminChatPage(model: AppModel, id: String, mod: Modifier, open: (AdminDest) -> Unit) {
    var detail by remember { mutableStateOf<AdminChatDetail?>(null) }
    // error and playingId are holders because chatScreenTogglePlay receives them directly.
    val error = remember { mutableStateOf<String?>(null) }
    val playingId = remember { mutableStateOf<String?>(null) }
    // remember keeps one VoicePlayer for the page across recompositions.
    val player = remember { VoicePlayer() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed by player, so the handle returned by AdminChatPlayerDispose runs when the page leaves
    // composition.
    DisposableEffect(player) { AdminChatPlayerDispose(player) }
    LaunchedEffect(id) {
        runCatching { AdminChatLoader(model.api(), "/admin/chats/$id", "GET", null)() }
            .onSuccess { detail = it; error.value = null }
            .onFailure { error.value = it.adminLoadText(model) }
    }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ErrorText(error.value)
        val d = detail ?: return@Column
        val c = d.chat
        AdminCard {
            Text(c.categoryTitle, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Text("${statusTitle(c.orderStatus)} · ${responseTitle(c.status)}", color = muted)
            formatPriceOffer(c.price, c.priceMin, c.priceMax, c.isFree)?.let { Text("Цена: $it") }
            Text("Заказчик: ${c.customerName} · ${formatPhone(c.customerPhone)}")
            Text("Исполнитель: ${c.executorName} · ${formatPhone(c.executorPhone)}")
            TextButton(onClick = { open(AdminDest.Order(c.orderId)) }) { Text("К заказу") }
        }
        if (d.messages.isEmpty()) Text("Сообщений нет.", color = muted)
        d.messages.forEach { m ->
            AdminCard {
                Text("${m.senderName} · ${formatWhen(m.createdAt)}", color = muted, fontSize = 14.sp)
                // Voice messages get a play toggle and image messages a placeholder word. Every
                // other kind, unknown ones included, shows its text.
                when (m.kind) {
                    "voice" -> TextButton(
                        onClick = { chatScreenTogglePlay(player, scope, playingId, context, model, error, m.id) },
                    ) {
                        // The label reads Стоп while playingId equals this message's id. Otherwise
                        // the duration is shown in whole seconds rounded down: 2500 ms shows 2 с,
                        // and a null duration shows 0 с.
                        Text(if (playingId.value == m.id) "Стоп" else "Голосовое, ${(m.durationMs ?: 0) / 1000} с")
                    }
                    "image" -> Text("Фото", color = muted)
                    else -> Text(m.text)
                }
            }
        }
    }
}

@Composable
fun AdminSupportPage(model: AppModel, mod: Modifier, open: (AdminDest) -> Unit) {
    // Starts as an empty AdminSupportList, so the placeholder shows until the first load
    // completes.
    var list by remember { mutableStateOf(AdminSupportList()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { adminSupportListRequest(model.api(), "/admin/support", "GET", null) }
            .onSuccess { list = it; error = null }
            .onFailure { error = it.adminLoadText(model) }
    }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ErrorText(error)
        if (list.tickets.isEmpty()) Text("Обращений нет.", color = muted)
        list.tickets.forEach { t ->
            AdminLink(
                "${t.userName} · ${supportKindTitle(t.kind)}",
                "${supportStatusTitle(t.status)} · ${formatWhen(t.updatedAt)}\n${t.preview}",
                onClick = { open(AdminDest.SupportTicket(t.id)) },
            )
        }
    }
}

@Composable
fun AdminSupportTicketPage(model: AppModel, id: String, mod: Modifier) {
    val detail = remember { mutableStateOf<AdminSupportDetail?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // reply and busy are holders so that submitSupportReply receives them directly, along with
    // detail and error.
    val reply = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    LaunchedEffect(id) {
        runCatching { adminSupportDetailRequest(model.api(), "/admin/support/$id", "GET", null) }
            .onSuccess { detail.value = it; error.value = null }
            .onFailure { error.value = it.adminLoadText(model) }
    }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ErrorText(error.value)
        val d = detail.value ?: return@Column
        AdminCard {
            Text(d.userName, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            Text(formatPhone(d.userPhone))
            Text("${supportKindTitle(d.kind)} · ${supportStatusTitle(d.status)}", color = muted)
            TextButton(onClick = { adminDial(context, d.userPhone) }) { Text("Позвонить") }
        }
        // There is no placeholder for an empty thread, so a ticket without messages shows only the
        // header card and the reply form.
        d.messages.forEach { m ->
            AdminCard {
                // Admin replies are labelled Поддержка in pine. Other messages carry the ticket
                // owner's name in the muted colour.
                Text(
                    "${if (m.fromAdmin) "Поддержка" else d.userName} · ${formatWhen(m.createdAt)}",
                    color = if (m.fromAdmin) pine else muted,
                    fontSize = 14.sp,
                )
                Text(m.text)
            }
        }
        AppField(value = reply.value, onValueChange = { reply.value = it }, label = "Ответ", singleLine = false, maxLines = 6)
        // The button is disabled while busy is true, or while the reply is blank or only
        // whitespace.
        BigButton("Ответить", enabled = !busy.value && reply.value.isNotBlank()) {
            scope.launch { submitSupportReply(model, id, busy, reply, detail, error) }
        }
    }
}

@Composable
fun AdminReviewsPage(model: AppModel, mod: Modifier, open: (AdminDest) -> Unit) {
    var reviews by remember { mutableStateOf(AdminReviews()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        runCatching { fetchAdminReviews(model.api(), "/admin/reviews", "GET", null) }
            .onSuccess { reviews = it; error = null }
            .onFailure { error = it.adminLoadText(model) }
    }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ErrorText(error)
        if (reviews.reviews.isEmpty()) Text("Отзывов нет.", color = muted)
        reviews.reviews.forEach { r ->
            val author = r.authorName.ifBlank { r.customerName }
            val subject = r.subjectName.ifBlank { r.executorName }
            AdminLink(
                "Оценка ${r.stars} · ${r.categoryTitle}",
                listOf("$author → $subject", formatWhen(r.createdAt), r.text).filter { it.isNotBlank() }.joinToString("\n"),
                onClick = { open(AdminDest.Order(r.orderId)) },
            )
        }
    }
}

@Composable
fun AdminCallsPage(model: AppModel, mod: Modifier) {
    var calls by remember { mutableStateOf(AdminCalls()) }
    var error by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        runCatching { AdminCallsLoader(model.api(), "/admin/calls", "GET", null)() }
            .onSuccess { calls = it; error = null }
            .onFailure { error = it.adminLoadText(model) }
    }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Запросы кода для входа", color = muted)
        ErrorText(error)
        if (calls.calls.isEmpty()) Text("Звонков нет.", color = muted)
        calls.calls.forEach { c ->
            AdminCard {
                Text(formatPhone(c.phone), fontSize = 17.sp)
                // A blank ip is filtered out, leaving just the formatted time.
                Text(listOf(formatWhen(c.createdAt), c.ip).filter { it.isNotBlank() }.joinToString(" · "), color = muted, fontSize = 14.sp)
                TextButton(onClick = { adminDial(context, c.phone) }) { Text("Позвонить") }
            }
        }
    }
}

/** Строка списка паспортов маркетплейсов; нажатие открывает документы человека. */
@Composable
fun AdminMarketplaceTicketItem(ticket: AdminMarketplaceRow, onOpen: (AdminDest) -> Unit) {
    // Opens MarketplaceUser with the row's userId.
    AdminLink(
        ticket.name,
        "${formatPhone(ticket.phone)} · ${marketplaceStatusTitle(ticket.status)}",
        onClick = { onOpen(AdminDest.MarketplaceUser(ticket.userId)) },
    )
}

@Composable
fun marketplaceEmptyItem() {
    Text("Пока пусто", color = muted)
}

/** Решение по паспорту: decision = grant | reject | revoke; reason для reject и revoke. */
@Serializable
data class AdminMarketplaceDecisionRequest(
    val userId: String,
    val decision: String,
    val reason: String = "",
)
