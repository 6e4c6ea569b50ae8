/*
 * Renders the account cabinet in Compose: profile summary, executor application and category
 * editing, a notification switch, a donation card, admin tools and logout. CabinetScreen keeps
 * editable copies of the signed-in user's fields in remembered state. A keyed LaunchedEffect
 * re-seeds them from model.me and loads the category list from the API. Submitting the work form
 * sends the edits on the IO dispatcher, then calls model.refresh. When that changes any effect
 * key, the effect runs again and overwrites the local copies. ExecutorBlock and DonationBlock draw
 * only from their arguments.
 */
package ru.dornevel.doska.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.CategoryDto
import ru.dornevel.doska.data.Me
import ru.dornevel.doska.data.Store

/**
 * Reads model.me once per composition. While it is null the screen shows only a heading, an error
 * and a retry button. Otherwise the visible sections depend on executorStatus and isAdmin.
 */
@Composable
fun CabinetScreen(
    model: AppModel,
    padding: PaddingValues,
    onAdmin: () -> Unit,
    onSupport: () -> Unit,
) {
    val me = model.me
    val context = LocalContext.current
    // Starts empty, so no category rows appear until the fetch in the effect succeeds. If the
    // fetch fails, the list stays empty and err carries the message.
    var cats by remember { mutableStateOf<List<CategoryDto>>(emptyList()) }
    // Holds category ids, not CategoryDto objects. Rows toggle membership here, and the submit
    // sends this set as categoryIds.
    var selected by remember { mutableStateOf(setOf<String>()) }
    // Only one category can be expanded at a time. Tapping the expanded row again sets this back
    // to null and collapses it.
    var pickedCategoryId by remember { mutableStateOf<String?>(null) }
    // remember evaluates these initial values only once, so later changes to me reach the fields
    // through the LaunchedEffect below.
    var name by remember { mutableStateOf(me?.name ?: "") }
    var isMinor by remember { mutableStateOf(me?.isMinor == true) }
    var parentName by remember { mutableStateOf(me?.parentName ?: "") }
    var parentPhone by remember { mutableStateOf(me?.parentPhone ?: "") }
    var err by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Stays true until the effect reads the stored preference from Store.
    var notifyOrders by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // The effect restarts whenever one of these keys changes. me.name is not a key, so a name
    // change with the same keys leaves the name field as typed. When the effect does rerun,
    // unsaved local edits are replaced.
    LaunchedEffect(me?.id, me?.categories, me?.isMinor, me?.parentName, me?.parentPhone) {
        name = me?.name ?: ""
        isMinor = me?.isMinor == true
        parentName = me?.parentName ?: ""
        parentPhone = me?.parentPhone ?: ""
        // For example, categories with ids a and b give the set {a, b}. A null me or null
        // categories gives an empty set.
        selected = me?.categories?.map { it.id }?.toSet() ?: emptySet()
        notifyOrders = Store(context).notifyNewOrders()
        // The fetch runs after seeding. Only ApiCallException is caught and turned into err here.
        try {
            cats = model.api().get("/categories")
        } catch (e: ApiCallException) {
            err = e.message
        }
    }

    Column(
        Modifier.keyboardScroll(padding),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        ScreenHeading("Кабинет", "Профиль и заявки")
        // Falls back to fixed text when bootError is null. The retry calls model.refresh, which
        // can supply a non-null me.
        if (me == null) {
            ErrorText(model.bootError ?: "Не удалось открыть кабинет")
            BigButton("Повторить") { model.refresh() }
        } else {
            SoftCard {
                Text(me.name, style = MaterialTheme.typography.titleLarge)
                Text(
                    formatPhone(me.phone),
                    style = MaterialTheme.typography.bodyMedium,
                    color = muted,
                )
                // The pill uses brick only for "rejected"; every other status uses pine.
                Pill(
                    executorStatusTitle(me.executorStatus),
                    if (me.executorStatus == "rejected") brick else pine,
                )
                // Both conditions are needed: a rating with reviewCount 0 still shows the
                // placeholder text.
                if (me.reviewCount > 0 && me.rating != null) {
                    Text(
                        "Рейтинг ${me.rating} · отзывов ${me.reviewCount}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    Text(
                        "Рейтинг появится после отзывов по завершённым заказам",
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                    )
                }
                ExecutorBlock(me)
            }

            // The notification switch exists only for approved executors.
            if (me.executorStatus == "approved") {
                SectionTitle("Уведомления")
                // The local state flips at once, and NotificationSyncAction runs in the
                // composition's scope without the switch waiting for its result.
                SwitchRow(
                    checked = notifyOrders,
                    onChange = {
                        notifyOrders = it
                        scope.launch { NotificationSyncAction(context, it).run() }
                    },
                    title = "Получать уведомления о новых заказах",
                )
            }

            // A status outside these four hides the whole work section, including the marketplace
            // docs section.
            if (me.executorStatus in listOf("approved", "pending", "rejected", "none")) {
                SectionTitle("Работа")
                AppField(
                    value = name,
                    onValueChange = { name = it },
                    label = "Имя для заказов",
                )
                SwitchRow(
                    checked = isMinor,
                    onChange = { isMinor = it },
                    title = "Мне 14–17 лет",
                )
                if (isMinor) {
                    Text(
                        "Для допуска нужен родитель или опекун: с ним свяжется разработчик и получит согласие.",
                        style = MaterialTheme.typography.bodySmall,
                        color = muted,
                    )
                    AppField(
                        value = parentName,
                        onValueChange = { parentName = it },
                        label = "Имя родителя или опекуна",
                    )
                    AppField(
                        value = parentPhone,
                        onValueChange = { parentPhone = it },
                        label = "Телефон родителя",
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    )
                }
                Text(
                    "Отметьте, чем готовы заниматься. Стрелка раскрывает примеры работ раздела.",
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                )
                cats.forEach { cat ->
                    CategoryPickRow(
                        category = cat,
                        selected = cat.id in selected,
                        checkboxEnabled = true,
                        expanded = pickedCategoryId == cat.id,
                        onCheckedChange = {
                            selected = if (cat.id in selected) selected - cat.id else selected + cat.id
                        },
                        onToggleExpand = {
                            pickedCategoryId = if (pickedCategoryId == cat.id) null else cat.id
                        },
                    )
                }
                // The label comes from the me captured at composition. The button is disabled
                // while busy, which blocks a second submit during a request.
                BigButton(
                    if (me.executorStatus == "approved") "Сохранить категории" else "Хочу выполнять заказы",
                    enabled = !busy,
                ) {
                    scope.launch {
                        // busy is reset after runCatching in every case, because runCatching
                        // absorbs the failure instead of letting it escape the coroutine.
                        busy = true
                        err = null
                        // Blank parent fields become null rather than empty strings. The phone
                        // passes through digits() before the blank check.
                        val minorBody =
                            if (isMinor) {
                                mapOf(
                                    "isMinor" to true,
                                    "parentName" to parentName.ifBlank { null },
                                    "parentPhone" to parentPhone.digits().ifBlank { null },
                                )
                            } else {
                                // A non-minor sends only the false flag, and the parent fields are
                                // left out of the body.
                                mapOf("isMinor" to false)
                            }
                        runCatching {
                            // Takes a list snapshot of the selection at the moment of the click.
                            val body = selected.toList()
                            val api = model.api()
                            withContext(Dispatchers.IO) {
                                // This reads model.me at click time rather than the captured me.
                                // Approved executors get three separate PATCH calls in this order;
                                // pending, rejected and none send one apply POST.
                                if (model.me?.executorStatus == "approved") {
                                    api.patch("/me", mapOf("categoryIds" to body))
                                    api.patch(
                                        "/me",
                                        mapOf(
                                            "workName" to name.ifBlank { null },
                                        ),
                                    )
                                    // The minor fields are patched last, after categories and work
                                    // name.
                                    api.patch("/me", minorBody)
                                } else {
                                    // The + merges minorBody into the application body; its keys
                                    // do not overlap name or categoryIds.
                                    api.post(
                                        "/executor/apply",
                                        mapOf(
                                            "name" to name.ifBlank { null },
                                            "categoryIds" to body,
                                        ) + minorBody,
                                    )
                                }
                            }
                            // Reached only when every request succeeded. The refreshed me may
                            // change the effect keys and re-seed the fields.
                            model.refresh()
                        }.onFailure {
                            // Prefers the ApiCallException message and otherwise uses the
                            // throwable's localized message.
                            err = (it as? ApiCallException)?.message ?: it.localizedMessage
                        }
                        busy = false
                    }
                }
                // Receives the current unsaved selection, not the saved me.categories.
                MarketplaceDocsSection(model = model, me = me, selectedCategoryIds = selected)
            }

            SupportEntryCard(model = model, onOpen = onSupport)

            DonationBlock(me.paymentPhone)
            // ErrorText receives the nullable err, which submits clear first.
            ErrorText(err)

            // The base URL field writes through model.updateBase on every keystroke, with no
            // separate save step.
            if (me.isAdmin) {
                SectionTitle("Проверки")
                BigButton("Открыть проверки", onClick = onAdmin)
                AppField(
                    value = model.baseUrl,
                    onValueChange = model::updateBase,
                    label = "Адрес службы",
                )
                Text("Этот адрес виден только вам.", style = MaterialTheme.typography.bodySmall)
            }
            TextLink("Выйти", modifier = Modifier.fillMaxWidth(), color = brick, onClick = model::logout)
        }
    }
}

/**
 * Maps each known status to a line of text, and approved executors see their badges instead. Any
 * other status draws nothing.
 */
@Composable
private fun ExecutorBlock(me: Me) {
    when (me.executorStatus) {
        "pending" -> Text(
            if (me.isMinor) {
                "Заявка ушла. Разработчик свяжется с вами и с родителем, чтобы подтвердить согласие."
            } else {
                "Заявка ушла. Разработчик позвонит и подтвердит, что это вы."
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        "rejected" -> Text(
            "Заявку отклонили. Можно отправить ещё раз.",
            style = MaterialTheme.typography.bodyMedium,
            color = brick,
        )
        "none" -> Text(
            "Сейчас вы заказчик. Ниже можно подать заявку исполнителя.",
            style = MaterialTheme.typography.bodyMedium,
            color = muted,
        )
        "approved" -> {
            BadgeRow(me.badges)
        }
    }
}

/**
 * Draws nothing at all when the payment phone is blank.
 */
@Composable
private fun DonationBlock(paymentPhone: String) {
    if (paymentPhone.isBlank()) return
    val context = LocalContext.current
    SoftCard {
        Text("Поддержать проект", style = MaterialTheme.typography.titleSmall)
        Text(
            "Приложение бесплатное для всех. Если «ТутСвои» вам помогает и вы хотите поддержать проект, можно перевести любую сумму на Сбер по номеру ниже. Средства пойдут на поддержание серверов и дальнейшее развитие. Это по желанию — без обязательств.",
            style = MaterialTheme.typography.bodyMedium,
            color = muted,
        )
        // Only the display uses the formatted number; the clipboard below receives the raw
        // paymentPhone string.
        val display = formatPhone(paymentPhone)
        Text(
            display,
            style =
                MaterialTheme.typography.titleMedium.copy(
                    color = pine,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = TextDecoration.Underline,
                ),
            modifier =
                Modifier.fillMaxWidth().clickable {
                    // A tap copies the number under a plain-text label and shows a short toast to
                    // confirm.
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("Номер для перевода", paymentPhone))
                    Toast.makeText(context, "Номер скопирован", Toast.LENGTH_SHORT).show()
                }.padding(vertical = 4.dp),
        )
        Text(
            "Нажмите на номер, чтобы скопировать",
            style = MaterialTheme.typography.bodySmall,
            color = muted,
        )
    }
}
