/*
 * Shows the executor's passport upload block for the marketplace category, plus two admin screens:
 * a filterable list of review tickets and a per-user review page. On the executor side, the photos
 * are uploaded as one multipart request. The returned ids are then posted with their kinds, and
 * the model is refreshed. The admin list reloads each time its filter state changes and cancels
 * any load still running. The user page finds its ticket by querying the status lists in turn and
 * reloads after each decision. Each document photo is fetched as bytes and decoded, keyed by its
 * id.
 */
package ru.dornevel.doska.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.AdminMarketplaceList
import ru.dornevel.doska.data.AdminMarketplaceRow
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.IdsDto
import ru.dornevel.doska.data.MarketplaceSubmitRequest
import ru.dornevel.doska.data.Me

/** Id системной категории «Маркетплейсы». */
const val MarketplaceCategoryId = "cat-marketplace"

/**
 * Блок анкеты: если исполнитель выбрал «Маркетплейсы» или уже проходил проверку — показывает
 * статус проверки и даёт загрузить фото паспорта (основное и страница с пропиской, третье — по
 * желанию), пока допуск не выдан и исполнитель не отмечен как несовершеннолетний.
 */
@Composable
fun MarketplaceDocsSection(model: AppModel, me: Me, selectedCategoryIds: Set<String>) {
    // The section appears when the category is selected now, or when the status is pending,
    // rejected or approved. With any other status value and the category unselected, the function
    // returns before drawing anything, including the title.
    val showBlock = MarketplaceCategoryId in selectedCategoryIds ||
        me.marketplaceStatus in setOf("pending", "rejected", "approved")
    if (!showBlock) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }
    var uploading by remember { mutableStateOf(false) }
    // Holds the picked image URIs until a successful send clears them. They survive recomposition,
    // but the send needs at least two of them.
    var files by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // The picker allows at most 3 images. An empty result, such as a cancelled pick, keeps the
    // earlier selection instead of clearing it.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(3),
    ) { if (it.isNotEmpty()) files = it }

    SectionTitle("Маркетплейсы")
    SoftCard {
        Text(
            "Заказы из пунктов выдачи (Wildberries, Ozon и др.) — только с 18 лет. Нужна проверка паспорта: так спокойнее за чужие посылки.",
            color = muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The minor notice is shown whatever the review status is.
        if (me.isMinor) {
            Text(
                "С отметкой «14–17 лет» эту категорию выбрать нельзя.",
                color = brick,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Pill(marketplaceStatusTitle(me.marketplaceStatus))
        // The reviewer's note is shown only for a rejected status, and only when it is not blank.
        if (me.marketplaceStatus == "rejected" && me.marketplaceNote.isNotBlank()) {
            Text(me.marketplaceNote, color = brick, style = MaterialTheme.typography.bodySmall)
        }
        when {
            // The branch order matters here. Approval is checked before the minor flag, so an
            // approved minor sees the approval text. A minor who is not approved gets no upload
            // controls at all.
            me.marketplaceStatus == "approved" -> {
                Text("Можно брать заказы этой категории в ленте.", color = muted, style = MaterialTheme.typography.bodySmall)
            }
            me.isMinor -> Unit // только текст выше
            else -> {
                Text(
                    "Загрузите два чётких фото: разворот паспорта с фото и страница с пропиской. Третье фото — по желанию.",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (files.isNotEmpty()) {
                    Text("Выбрано фото: ${files.size}", style = MaterialTheme.typography.bodySmall)
                }
                // The button is disabled during a send, so the selection cannot be replaced while
                // a request is running.
                BigButton(
                    text = "Выбрать фото паспорта",
                    enabled = !uploading,
                    onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                )
                // Sending needs 2 or 3 photos: at least 2 by this check, and at most 3 because of
                // the picker limit. The label switches to the resend wording while a check is
                // pending.
                BigButton(
                    text = if (me.marketplaceStatus == "pending") "Отправить заново" else "Отправить на проверку",
                    enabled = !uploading && files.size >= 2,
                    onClick = {
                        scope.launch {
                            // Setting the flag before the network calls disables both buttons. It
                            // is reset after success and after failure alike, because runCatching
                            // turns exceptions from either request into the failure branch.
                            uploading = true
                            error = null
                            runCatching {
                                // 1) загрузить выбранные фото
                                val uploaded = model.api().postMultipart<IdsDto>(
                                    path = "/me/marketplace-docs",
                                    fileField = "files",
                                    files = files.map { Triple(context.contentResolver, it, "marketplace-doc.jpg") },
                                )
                                // 2) привязать полученные id документов к анкете
                                val kinds = listOf("passport_main", "passport_reg", "passport_extra").take(files.size)
                                // Kinds are matched to files by position. With 2 photos they are
                                // passport_main and passport_reg, and a third photo adds
                                // passport_extra.
                                model.api().post<Me>(
                                    path = "/me/marketplace",
                                    body = MarketplaceSubmitRequest(
                                        documentIds = uploaded.ids,
                                        kinds = kinds,
                                    ),
                                )
                            }.onSuccess {
                                // Clearing the files disables sending until new photos are picked.
                                // refresh() reloads the profile, so the status pill and button
                                // label follow the server.
                                files = emptyList()
                                model.refresh()
                            }.onFailure {
                                // The message can come from either step. If the upload succeeded
                                // but binding the ids failed, the files stay selected, and a retry
                                // uploads them again.
                                error = it.message ?: "Не удалось отправить паспорт"
                            }
                            uploading = false
                        }
                    },
                )
            }
        }
        ErrorText(error)
    }
}

/** Админ: список заявок на проверку паспорта маркетплейсов. */
@Composable
fun AdminMarketplacePage(model: AppModel, modifier: Modifier, onOpen: (AdminDest) -> Unit) {
    // An empty string means all statuses. The screen starts on pending tickets.
    var filter by remember { mutableStateOf("pending") }
    var data by remember { mutableStateOf(AdminMarketplaceList()) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Holds the Job of the current load so that the next reload() can cancel it.
    var loading by remember { mutableStateOf<Job?>(null) }

    fun reload() {
        // A newer load replaces one still in flight, so a late answer for another filter is dropped.
        loading?.cancel()
        loading = scope.launch {
            try {
                // For example, "approved" gives /admin/marketplace-docs?status=approved, and the
                // empty filter gives /admin/marketplace-docs with no query.
                val statusParam = if (filter.isBlank()) "" else "?status=$filter"
                data = model.api().get<AdminMarketplaceList>("/admin/marketplace-docs$statusParam")
                error = null
            } catch (e: ApiCallException) {
                error = e.message
            }
        }
    }
    // Keyed on the filter, so it runs once on first composition and again on every chip change.
    // The chips only set the filter and never call reload() directly.
    LaunchedEffect(filter) { reload() }

    LazyColumn(
        modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("Паспорт для доставки с маркетплейсов", color = muted)
            ErrorText(error)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                DocsFilterChip("Ждут", filter == "pending") { filter = "pending" }
                DocsFilterChip("Ок", filter == "approved") { filter = "approved" }
                DocsFilterChip("Нет", filter == "rejected") { filter = "rejected" }
                // The "all" chip counts as selected exactly when the filter is empty.
                DocsFilterChip("Все", filter.isEmpty()) { filter = "" }
            }
        }
        // Lazy list keys must be unique, so each loaded list is expected to hold at most one
        // ticket per user id.
        items(data.tickets, key = { it.userId }) { ticket ->
            AdminMarketplaceTicketItem(ticket, onOpen)
        }
        // The placeholder is added after the empty item range. It also shows while the first load
        // is still running, because the initial list has no tickets.
        if (data.tickets.isEmpty()) item { marketplaceEmptyItem() }
    }
}

@Composable
private fun DocsFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // A selected chip differs only in text colour and weight.
    TextButton(onClick = onClick) {
        Text(
            label,
            color = if (selected) pine else muted,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** Админ: просмотр паспорта, решение grant/reject/revoke. */
@Composable
fun AdminMarketplaceUserPage(model: AppModel, userId: String, modifier: Modifier) {
    // Stays null until a matching ticket is found, and the page shows the loading text while it is
    // null.
    var row by remember { mutableStateOf<AdminMarketplaceRow?>(null) }
    var reason by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun reload() {
        scope.launch {
            try {
                // Заявку ищем по очереди в каждом статусе, затем без фильтра.
                var found: AdminMarketplaceRow? = null
                // This makes up to four requests and stops at the first list that contains the
                // user. For example, an approved user is found on the second request. The final
                // unfiltered pass catches a status outside the three named ones.
                for (statusFilter in listOf("pending", "approved", "rejected", "")) {
                    val suffix = if (statusFilter.isEmpty()) "" else "?status=$statusFilter"
                    val list = model.api().get<AdminMarketplaceList>("/admin/marketplace-docs$suffix")
                    found = list.tickets.firstOrNull { it.userId == userId }
                    if (found != null) break
                }
                // If no ticket is found, the row is reset to null. The page then returns to the
                // loading text, with the not-found error above it.
                row = found
                error = if (found == null) "Заявка не найдена" else null
            } catch (e: ApiCallException) {
                error = e.message
            }
        }
    }
    // Keyed on userId, so opening another user's page loads that user's ticket.
    LaunchedEffect(userId) { reload() }

    Column(
        modifier.fillMaxSize().keyboardScroll(PaddingValues(16.dp)),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ErrorText(error)
        // A local copy lets the null check smart-cast the delegated state.
        val current = row
        if (current == null) {
            Text("Загрузка…", color = muted)
            return@Column
        }
        Text(current.name, style = MaterialTheme.typography.titleLarge)
        Text(formatPhone(current.phone), color = muted)
        Pill(marketplaceStatusTitle(current.status))
        if (current.note.isNotBlank()) Text(current.note, color = brick)
        current.documents.forEach { doc ->
            SoftCard {
                Text(marketplaceDocKindTitle(doc.kind), style = MaterialTheme.typography.titleSmall)
                DocImage(model, doc.id)
            }
        }
        // Any status other than approved, including pending and rejected, offers grant and reject.
        // An approved ticket offers revoke only.
        if (current.status != "approved") {
            AppField(value = reason, onValueChange = { reason = it }, label = "Причина отклонения")
            // Granting needs no reason, and any typed reason text is not sent.
            BigButton(
                text = "Одобрить",
                enabled = !working,
                onClick = {
                    scope.launch {
                        working = true
                        error = null
                        runCatching {
                            model.api().post<AdminMarketplaceRow>(
                                "/admin/marketplace-docs/review",
                                AdminMarketplaceDecisionRequest(userId = userId, decision = "grant"),
                            )
                        }.onSuccess {
                            // reload() launches its own coroutine, so the working flag is cleared
                            // before the refreshed row arrives. The buttons then follow the
                            // server's new status.
                            reload()
                        }.onFailure { error = it.message }
                        working = false
                    }
                },
            )
            BigButton(
                text = "Отклонить",
                enabled = !working && reason.trim().length >= 3,
                onClick = {
                    scope.launch {
                        working = true
                        error = null
                        runCatching {
                            model.api().post<AdminMarketplaceRow>(
                                "/admin/marketplace-docs/review",
                                AdminMarketplaceDecisionRequest(
                                    userId = userId,
                                    decision = "reject",
                                    reason = reason.trim(),
                                ),
                            )
                        }.onSuccess {
                            reload()
                        }.onFailure { error = it.message }
                        working = false
                    }
                },
            )
        } else {
            // Revoking reuses the same reason state as rejecting and applies the same 3-character
            // minimum.
            AppField(value = reason, onValueChange = { reason = it }, label = "Причина снятия допуска")
            BigButton(
                text = "Снять допуск",
                enabled = !working && reason.trim().length >= 3,
                onClick = {
                    scope.launch {
                        working = true
                        error = null
                        runCatching {
                            model.api().post<AdminMarketplaceRow>(
                                "/admin/marketplace-docs/review",
                                AdminMarketplaceDecisionRequest(
                                    userId = userId,
                                    decision = "revoke",
                                    reason = reason.trim(),
                                ),
                            )
                        }.onSuccess {
                            reload()
                        }.onFailure { error = it.message }
                        working = false
                    }
                },
            )
        }
    }
}

/** Фото документа: байты по id из /media/executor-docs/. */
@Composable
private fun DocImage(model: AppModel, documentId: String) {
    // Keying remember on documentId resets both bitmap and failed when the id changes. This stops
    // a previous photo or failure from showing for a new document.
    var bitmap by remember(documentId) { mutableStateOf<Bitmap?>(null) }
    var failed by remember(documentId) { mutableStateOf(false) }
    LaunchedEffect(documentId) {
        // decodeByteArray returns null for bytes it cannot decode, so a failed download and an
        // undecodable photo both replace the loading text with the failure text.
        runCatching {
            val bytes = model.api().downloadBytes("/media/executor-docs/$documentId")
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        // failed is set only after the attempt finishes. Until then it stays false, so the loading
        // text is shown instead of the failure text.
        failed = bitmap == null
    }
    // The image fills the width and is capped at 360 dp tall. Fit keeps the whole photo visible
    // inside that box without cropping.
    bitmap?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 360.dp)
                .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Fit,
        )
    } ?: Text(if (failed) "Не удалось загрузить фото" else "Загрузка фото…", color = muted, style = MaterialTheme.typography.bodySmall)
}
