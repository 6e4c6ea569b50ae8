/*
 * Builds the signed-in home screen: a scaffold whose three-item bottom bar switches between the
 * user's own orders, the order feed and the cabinet. HomeScreen owns the remembered state for both
 * lists and one shared error message. It passes plain values and callbacks down to MineTab and
 * FeedTab, which only render. Loads and the skip action run in the screen's coroutine scope, and
 * reloadMine writes fresh results back into the same MutableState holders, so a successful skip
 * ends with both tabs refreshed. In the calls shown here, a 401 logs out and any other
 * ApiCallException message goes into the shared error.
 */
package ru.dornevel.doska.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.BusinessCenter
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.Feed
import ru.dornevel.doska.data.OrderCard

@Composable
fun HomeScreen(
    model: AppModel,
    onOpenOrder: (String) -> Unit,
    onNewOrder: () -> Unit,
    onAdmin: () -> Unit,
    onSupport: () -> Unit,
) {
    // tab picks the branch of the when below: 0 and 1 are the list tabs, and any other value,
    // including 2, falls to the cabinet.
    var tab by remember { mutableIntStateOf(0) } // 0 мои, 1 лента, 2 кабинет
    // The lists and the error are kept as MutableState holders, not only as delegated values,
    // because reloadMine and the hide helpers receive the holders and write into them from
    // coroutines. The by-delegates only read them during composition.
    val mineState = remember { mutableStateOf<List<OrderCard>>(emptyList()) }
    val mine by mineState
    val feedState = remember { mutableStateOf(Feed()) }
    val feed by feedState
    // Both list tabs share one error slot, so a failure raised on one tab also shows on the other.
    // In this code only a fully successful reloadMine clears it.
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    var confirmHideAll by remember { mutableStateOf(false) }
    // The scope is tied to this composable, so requests still running are cancelled when
    // HomeScreen leaves composition.
    val scope = rememberCoroutineScope()

    // The local wrapper binds the screen's state, so OnResume and the skip handler can reload
    // without passing the holders.
    fun reloadMine() {
        reloadMine(scope, model, mineState, feedState, errorState)
    }

    // Перезагружаем списки при каждом возврате на экран.
    OnResume { reloadMine() }

    // The flag is cleared before the request is launched, so the dialog closes at once rather than
    // after the server answers.
    if (confirmHideAll) {
        AlertDialog(
            onDismissRequest = { confirmHideAll = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmHideAll = false
                    // The list is reloaded only after the server accepts hide-all. A
                    // failure shows its message, and a 401 logs out.
                    scope.launch { hideAllMine(model, scope, mineState, feedState, errorState) }
                }) { Text("Убрать") }
            },
            dismissButton = { TextButton(onClick = { confirmHideAll = false }) { Text("Отмена") } },
            title = { Text("Убрать все заказы из списка?") },
            text = { Text("Заказы скроются из приложения. Исполнитель, который в работе, получит уведомление.") },
        )
    }

    Scaffold(
        bottomBar = {
            // Скрываем нижнюю навигацию, когда открыта клавиатура.
            val imeVisible = WindowInsets.isImeVisible
            if (!imeVisible) {
                // A single colors object is shared by all three items, so they differ only in
                // their selected state.
                val colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = pine, selectedTextColor = pine,
                    indicatorColor = Moss, unselectedIconColor = muted,
                    unselectedTextColor = muted,
                )
                Column {
                    // Because the bar has zero tonal elevation, this 1 dp line is what separates
                    // it from the content above.
                    HorizontalDivider(thickness = 1.dp, color = line)
                    NavigationBar(
                        containerColor = cardWhite,
                        tonalElevation = 0.dp,
                    ) {
                        NavigationBarItem(selected = tab == 0, onClick = { tab = 0 }, colors = colors,
                            icon = { Icon(Icons.Filled.Assignment, null) }, label = { Text("Мои заказы") })
                        NavigationBarItem(selected = tab == 1, onClick = { tab = 1 }, colors = colors,
                            icon = { Icon(Icons.Filled.BusinessCenter, null) }, label = { Text("Лента") })
                        NavigationBarItem(selected = tab == 2, onClick = { tab = 2 }, colors = colors,
                            icon = { Icon(Icons.Filled.Person, null) }, label = { Text("Кабинет") })
                    }
                }
            }
        },
        containerColor = paper,
    ) { pad ->
        when (tab) {
            // MineTab gets current values rather than holders. Its hide callbacks launch in the
            // screen scope, so the request does not depend on the row that triggered it.
            0 -> MineTab(
                pad, mine, error, onOpenOrder, onNewOrder,
                {
                    scope.launch {
                        // Hiding one order works like hide-all: reload on success, a 401 logs out,
                        // any other failure shows its message.
                        hideOrderAction(model, it, scope, mineState, feedState, errorState)
                    }
                },
                { confirmHideAll = true },
            )
            1 -> FeedTab(pad, feed, error, onOpenOrder) { id ->
                scope.launch {
                    // The returned map is ignored. reloadMine runs only after the POST succeeds,
                    // and it starts its own coroutine, so the skipped order leaves the feed only
                    // when the next /feed response arrives.
                    try { model.api().post<Map<String, Int>>("/orders/$id/skip"); reloadMine() }
                    catch (e: ApiCallException) { if (e.code == 401) model.logout() else errorState.value = e.message }
                }
            }
            else -> CabinetScreen(model, pad, onAdmin, onSupport)
        }
    }
}

@Composable
private fun MineTab(
    pad: PaddingValues, mine: List<OrderCard>, error: String?,
    onOpen: (String) -> Unit, onNew: () -> Unit, onHide: (String) -> Unit,
    onHideAll: () -> Unit,
) {
    // Items appear in a fixed order: brand, the new-order button, hide-all (only when the list has
    // items), the error slot, then either the empty hint or the cards.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(pad),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { Brand() }
        item { BigButton("Новый заказ", onClick = onNew) }
        if (mine.isNotEmpty()) {
            item {
                LineButton("Убрать все из списка", onClick = onHideAll, danger = true)
            }
        }
        item { ErrorText(error) }
        if (mine.isEmpty()) {
            item {
                Text(
                    "Пока пусто. Создайте заказ или откликнитесь в ленте.",
                    color = Stone, fontSize = 13.sp,
                )
            }
        }
        // The key joins id and relation, so one order listed as both customer and executor gets
        // two keys, for example "42customer" and "42executor". LazyColumn rejects duplicate keys.
        // A customer card gets "Открыть", and any other relation gets the task label.
        items(mine, key = { it.id + it.relation }) { o ->
            OrderCardUi(
                o,
                primaryLabel = if (o.relation == "customer") "Открыть" else "Открыть задачу",
                onPrimary = { onOpen(o.id) },
                onHide = { onHide(o.id) },
            )
        }
    }
}

@Composable
private fun FeedTab(
    pad: PaddingValues, feed: Feed, error: String?,
    onOpen: (String) -> Unit, onSkip: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(pad),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { Text("Биржа заказов", fontFamily = Inter, fontWeight = FontWeight.Bold, fontSize = 20.sp) }
        // Only the "approved" access value gets the skip hint. Every other value gets a Notice
        // below, and its else branch covers anything other than pending or rejected, including
        // unexpected strings.
        if (feed.access == "approved") {
            item {
                Text(
                    "Не подходит — нажмите «Не интересно»: заказ пропадёт только у вас и больше не вернётся в ленту.",
                    color = Stone, fontSize = 13.sp,
                )
            }
        }
        item { ErrorText(error) }
        if (feed.access != "approved") {
            item {
                Notice(
                    when (feed.access) {
                        "pending" -> "Заявка на рассмотрении. Разработчик позвонит и подтвердит, что это вы."
                        "rejected" -> "Заявку отклонили. Можно отправить новую из кабинета."
                        else -> "Чтобы брать заказы, откройте кабинет и отправьте заявку исполнителя."
                    },
                )
            }
        }
        // The empty hint is for approved users only, since the others already see the notice. The
        // orders are listed whatever the access value is.
        if (feed.access == "approved" && feed.orders.isEmpty()) {
            item { Text("Пока нет открытых заказов рядом.", color = Stone, fontSize = 14.sp) }
        }
        // Skip is offered only when the user is approved and the card's relation is "feed". The
        // task label is used only for "executor".
        items(feed.orders, key = { it.id }) { o ->
            OrderCardUi(
                o,
                primaryLabel = if (o.relation == "executor") "Открыть задачу" else "Открыть",
                onPrimary = { onOpen(o.id) },
                onSkip = if (feed.access == "approved" && o.relation == "feed") {
                    { onSkip(o.id) }
                } else null,
            )
        }
    }
}

/** Reloads both lists; the hide helpers (HideOrderAction*, HideAllMine) reload through it too. */
internal fun reloadMine(
    scope: CoroutineScope,
    model: AppModel,
    mineState: MutableState<List<OrderCard>>,
    feedState: MutableState<Feed>,
    errorState: MutableState<String?>,
) {
    // The local delegates let the coroutine assign plain values that still write through to the
    // holders, which recomposes HomeScreen.
    var mine by mineState
    var feed by feedState
    var error by errorState
    // The function returns at once, and the work runs in a new coroutine. The two GETs run one
    // after another: if /feed fails, mine has already been replaced, feed keeps its old value, and
    // error gets the message. model.refresh runs only after both succeed, and error is cleared
    // only if refresh does not throw.
    scope.launch {
        try {
            mine = model.api().get("/orders/mine")
            feed = model.api().get("/feed")
            model.refresh()
            error = null
        } catch (e: ApiCallException) {
            // A 401 logs out and leaves error unchanged, while any other ApiCallException shows
            // its message. Exceptions of other types are not caught here.
            if (e.code == 401) model.logout() else error = e.message
        }
    }
}
