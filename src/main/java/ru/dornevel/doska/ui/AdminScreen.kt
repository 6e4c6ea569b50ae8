/*
 * Runs the admin area as a stack of destinations kept in Compose state: AdminScreen shows the top
 * one with a matching title and sends it to its page composable, and the top bar's back button
 * pops the stack or leaves the area through onBack. The home page fetches one summary object and
 * shows its counts in links that push further pages. The queue page fetches pending executors and
 * payment checks; each approve or reject call posts on the IO dispatcher and then fetches the
 * queue again. Every failure goes through adminText, which lets cancellation through, logs out on
 * 401 and gives the text the page shows.
 */
package ru.dornevel.doska.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.AdminOverview
import ru.dornevel.doska.data.AdminQueue
import ru.dornevel.doska.data.ApiCallException

/** Экраны админки лежат стеком: «назад» снимает верхний, с последнего выходит через onBack. */
@Composable
fun AdminScreen(model: AppModel, onBack: () -> Unit) {
    // The stack starts as [Home], and back only drops entries while more than one is left, so
    // last() always has an element. Plain remember keeps the stack across recompositions, but only
    // while AdminScreen stays in composition.
    val stack = remember { mutableStateOf(listOf<AdminDest>(AdminDest.Home)) }
    val current = stack.value.last()
    // Appends with no duplicate check, so opening User(5) twice leaves two entries and back has to
    // be pressed twice.
    fun open(dest: AdminDest) { stack.value = stack.value + dest }
    fun back() {
        // Example: [Home, Users, User(5)] becomes [Home, Users]; at [Home] the stack stays as it
        // is and onBack leaves the admin area.
        if (stack.value.size > 1) stack.value = stack.value.dropLast(1) else onBack()
    }
    Scaffold(topBar = { AppTopBar(title = adminTitle(current), onBack = ::back) }, containerColor = paper) { padding ->
        val mod = Modifier.fillMaxSize().padding(padding)
        // Binding `c` gives the smart cast needed to read `id` from the destinations that carry
        // one.
        when (val c = current) {
            AdminDest.Home -> AdminHome(model, mod, ::open)
            // Stats, Queue, Calls, SupportTicket and MarketplaceUser get no `open` callback, so
            // nothing can be pushed on top of them from their own page.
            AdminDest.Stats -> AdminStats(model, mod)
            AdminDest.Queue -> AdminQueuePage(model, mod)
            AdminDest.Users -> AdminUsersPage(model, mod, ::open)
            is AdminDest.User -> AdminUserPage(model, c.id, mod, ::open)
            AdminDest.Orders -> AdminOrdersPage(model, mod, ::open)
            is AdminDest.Order -> AdminOrderPage(model, c.id, mod, ::open)
            AdminDest.Chats -> AdminChatsPage(model, mod, ::open)
            is AdminDest.Chat -> AdminChatPage(model, c.id, mod, ::open)
            AdminDest.Support -> AdminSupportPage(model, mod, ::open)
            is AdminDest.SupportTicket -> AdminSupportTicketPage(model, c.id, mod)
            AdminDest.Marketplace -> AdminMarketplacePage(model, mod, ::open)
            is AdminDest.MarketplaceUser -> AdminMarketplaceUserPage(model, c.id, mod)
            AdminDest.Reviews -> AdminReviewsPage(model, mod, ::open)
            AdminDest.Calls -> AdminCallsPage(model, mod)
        }
    }
}

/** Кладёт страницу на верх стека админки (то же, что `open` в AdminScreen). */
fun openAdminDest(stack: MutableState<List<AdminDest>>, dest: AdminDest) {
    // Does the same append as `open` in AdminScreen, but on a stack state the caller owns rather
    // than AdminScreen's local one.
    stack.value = stack.value + dest
}

/**
 * Only forwards to openAdminDest, with the same arguments and effect.
 */
fun AdminScreenOpen(stack: MutableState<List<AdminDest>>, dest: AdminDest) = openAdminDest(stack, dest)

/**
 * Destinations that carry an id share one title whatever the id is, so every User page reads
 * "Человек".
 */
private fun adminTitle(page: AdminDest): String = when (page) {
    AdminDest.Home -> "Проверки"
    AdminDest.Stats -> "Сводка"
    AdminDest.Queue -> "Заявки"
    AdminDest.Users -> "Люди"
    is AdminDest.User -> "Человек"
    AdminDest.Orders -> "Заказы"
    is AdminDest.Order -> "Заказ"
    AdminDest.Chats -> "Чаты"
    is AdminDest.Chat -> "Переписка"
    AdminDest.Support -> "Поддержка"
    is AdminDest.SupportTicket -> "Обращение"
    AdminDest.Marketplace -> "Маркетплейсы"
    is AdminDest.MarketplaceUser -> "Документы"
    AdminDest.Reviews -> "Отзывы"
    AdminDest.Calls -> "Звонки"
}

/** Понятный текст ошибки; при 401 сессия сбрасывается. */
fun Throwable.adminText(model: AppModel): String {
    // Cancellation (the screen was left) is no failure: it goes on to the caller, so the coroutine
    // stops instead of showing it.
    if (this is CancellationException) throw this
    // The session is dropped before returning, but the text is still handed back, so the page also
    // shows the error.
    if (this is ApiCallException && code == 401) model.logout()
    // An exception without a message shows the generic "Ошибка".
    return message ?: "Ошибка"
}

@Composable
private fun AdminHome(model: AppModel, mod: Modifier, open: (AdminDest) -> Unit) {
    // Stays null until the first successful load, and while it is null each link shows its fixed
    // fallback subtitle instead of counts.
    var overview by remember { mutableStateOf<AdminOverview?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    fun load() {
        // The scope belongs to this composition, so leaving the page cancels the request;
        // runCatching catches that cancellation and adminText throws it again, so the coroutine
        // ends cancelled and never writes `error`.
        scope.launch {
            // Success clears an earlier error; a failure keeps the last overview, so old counts
            // stay on screen under the new error text.
            runCatching { model.api().get<AdminOverview>("/admin/overview") }
                .onSuccess { overview = it; error = null }
                .onFailure { error = it.adminText(model) }
        }
    }
    // Loading is tied to OnResume, so the counts are fetched again whenever that callback fires,
    // not only once.
    OnResume { load() }
    // Read once into a local, so every link in this pass formats the same overview.
    val ov = overview
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Видно только вам.", style = MaterialTheme.typography.bodySmall)
        ErrorText(error)
        AdminLink(
            "Сводка",
            ov?.let { "Людей ${it.users} · заказов открыто ${it.ordersOpen}" } ?: "Цифры по селу",
            onClick = { open(AdminDest.Stats) },
        )
        AdminLink(
            "Заявки",
            ov?.let { "Допуск: ${it.pendingExecutors} · оплаты: ${it.paymentsPending}" } ?: "Исполнители и переводы",
            onClick = { open(AdminDest.Queue) },
        )
        // A count of zero shows "Новых нет" instead of the number.
        AdminLink(
            "Поддержка",
            ov?.let { if (it.supportOpen == 0) "Новых нет" else "Ждут ответа: ${it.supportOpen}" } ?: "Обращения пользователей",
            onClick = { open(AdminDest.Support) },
        )
        AdminLink(
            "Маркетплейсы",
            ov?.let { if (it.marketplacePending == 0) "Паспорт: новых нет" else "Паспорт ждёт: ${it.marketplacePending}" } ?: "Проверка документов",
            onClick = { open(AdminDest.Marketplace) },
        )
        AdminLink("Люди", "Поиск по имени и номеру", onClick = { open(AdminDest.Users) })
        AdminLink(
            "Заказы",
            ov?.let { "В работе ${it.ordersInProgress} · ждут ${it.ordersAwaiting}" } ?: "Все заказы",
            onClick = { open(AdminDest.Orders) },
        )
        AdminLink(
            "Чаты",
            ov?.let { "Переписок ${it.chats} · сообщений ${it.messages}" } ?: "Переписка заказчика и исполнителя",
            onClick = { open(AdminDest.Chats) },
        )
        // With zero reviews the average rating is not shown at all.
        AdminLink(
            "Отзывы",
            ov?.let { if (it.reviews == 0) "Пока нет" else "Оценок ${it.reviews}, средняя ${it.rating}" } ?: "Оценки",
            onClick = { open(AdminDest.Reviews) },
        )
        AdminLink(
            "Звонки",
            ov?.let { "Сегодня ${it.callsToday}" } ?: "Запросы кода для входа",
            onClick = { open(AdminDest.Calls) },
        )
        // Each tap starts another request without cancelling the previous one; whichever finishes
        // last sets the state.
        TextLink("Обновить", onClick = ::load)
    }
}

@Composable
private fun AdminQueuePage(model: AppModel, mod: Modifier) {
    // Until the first response, the page is drawn from a default-constructed AdminQueue.
    var queue by remember { mutableStateOf(AdminQueue()) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    fun reload() {
        scope.launch {
            runCatching { model.api().get<AdminQueue>("/admin/queue") }
                .onSuccess { queue = it; error = null }
                .onFailure { error = it.adminText(model) }
        }
    }
    OnResume { reload() }
    Column(mod.keyboardScroll(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        ErrorText(error)

        // ── Допуск исполнителей ──────────────────────────────────────────────
        SectionTitle("Исполнители")
        if (queue.executors.isEmpty()) Text("Заявок нет.", color = muted)
        // The consent switch inside is keyed by userId: it stays with the same executor across
        // recompositions and reloads, and starts again at false when another executor lands in
        // that slot.
        queue.executors.forEach { executor ->
            // Согласие родителя несовершеннолетнего передаём вместе с допуском.
            val parentConfirmed = remember(executor.userId) { mutableStateOf(false) }
            AdminCard {
                Text(executor.name, fontSize = 18.sp, fontWeight = FontWeight.Medium)
                Text(formatPhone(executor.phone))
                if (executor.categories.isNotEmpty()) {
                    Text(executor.categories.joinToString(", "), color = muted)
                }
                // Parent details, the call button and the consent switch exist only for minors;
                // adults get none of them.
                if (executor.isMinor) {   // подросток 14–17: подсвечиваем, не блокируем
                    Text("Подросток 14–17", color = pine, fontWeight = FontWeight.Medium)
                    if (executor.parentName.isNotBlank()) Text("Родитель: ${executor.parentName}", color = muted)
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed; the stored digits get a leading "+" in the tel: URI.
                    if (executor.parentPhone.isNotBlank()) {
                        Text(formatPhone(executor.parentPhone), color = muted)
                        TextButton(
                            onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+${executor.parentPhone}"))) },
                        ) { Text("Позвонить родителю", color = pine) }
                    }
                    SwitchRow(
                        "Согласие родителя получено",
                        parentConfirmed.value,
                        { parentConfirmed.value = it },
                    )
                }
                TextButton(
                    onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+${executor.phone}"))) },
                ) { Text("Позвонить", color = pine) }
                // The query is added only for minors, e.g. a minor with the switch off gives
                // ".../approve?parentConfirmed=false", an adult the bare path. Approval goes
                // through whatever the switch says; the body is an empty map.
                BigButton("Допустить") {
                    scope.launch {
                        runCatching {
                            // The post runs on the IO dispatcher; the state writes in onSuccess
                            // and onFailure run after it returns, back in the scope's context.
                            withContext(Dispatchers.IO) {
                                val path = "/admin/users/${executor.userId}/approve"
                                    .let { p -> if (executor.isMinor) "$p?parentConfirmed=${parentConfirmed.value}" else p }
                                model.api().post<Unit, Map<String, Any?>>(path, emptyMap<String, Any>())
                            }
                        }
                            .onSuccess { reload() }
                            .onFailure { error = it.adminText(model) }
                    }
                }
                // Rejection uses the same approve endpoint with approve=false and a fixed note;
                // the consent query is never added here.
                TextButton(
                    onClick = {
                        scope.launch {
                            runCatching {
                                withContext(Dispatchers.IO) {
                                    model.api().post<Unit, Map<String, Any?>>(
                                        "/admin/users/${executor.userId}/approve",
                                        mapOf("approve" to false, "note" to "Не подходит."),
                                    )
                                }
                            }
                                .onSuccess { reload() }
                                .onFailure { error = it.adminText(model) }
                        }
                    },
                ) { Text("Отказать", color = brick) }
            }
        }

        // ── Проверка переводов на пожертвования ──────────────────────────────
        SectionTitle("Пожертвования")
        if (queue.payments.isEmpty()) Text("Заявок на проверку перевода нет.", color = muted)
        queue.payments.forEach { p ->
            AdminCard {
                Text("${p.name} · ${formatPhone(p.phone)}", fontSize = 17.sp)
                Text(formatWhen(p.createdAt), color = muted, fontSize = 14.sp)
                // Confirms the transfer with approve=true and an empty note, then fetches the
                // queue again.
                BigButton("Подтвердить оплату") {
                    scope.launch {
                        runCatching {
                            withContext(Dispatchers.IO) {
                                model.api().post<Unit, Map<String, Any?>>(
                                    "/admin/payments/${p.requestId}/review",
                                    mapOf("approve" to true, "note" to ""),
                                )
                            }
                        }
                            .onSuccess { reload() }
                            .onFailure { error = it.adminText(model) }
                    }
                }
                // Rejects with a fixed note saying no incoming payment was found on the account.
                TextButton(
                    onClick = {
                        scope.launch {
                            runCatching {
                                withContext(Dispatchers.IO) {
                                    model.api().post<Unit, Map<String, Any?>>(
                                        "/admin/payments/${p.requestId}/review",
                                        mapOf("approve" to false, "note" to "Не нашли поступление на счёт."),
                                    )
                                }
                            }
                                .onSuccess { reload() }
                                .onFailure { error = it.adminText(model) }
                        }
                    },
                ) { Text("Отклонить", color = brick) }
            }
        }

        // Recent payments are shown for reference only and have no actions.
        SectionTitle("Уже подтверждённые")
        if (queue.recentPayments.isEmpty()) Text("Подтверждённых оплат ещё нет.", color = muted)
        queue.recentPayments.forEach { p ->
            AdminCard {
                Text("${p.name} · ${formatPhone(p.phone)}")
                Text(formatWhen(p.createdAt), color = muted, fontSize = 14.sp)
            }
        }
    }
}
