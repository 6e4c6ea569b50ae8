package ru.dornevel.doska.notify

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.Store
import ru.dornevel.doska.data.WatchSnapshot
import ru.dornevel.doska.ui.statusTitle

/**
 * Foreground-service with ongoing notification. Polls /notify/watch
 * every 5 seconds and notifies on new orders / order / chat changes.
 * Stops itself after two consecutive polls that fail or find nothing
 * relevant left to watch.
 */
class WatchService : Service() {

    /**
     * The SupervisorJob keeps a failed child from cancelling the whole scope, so only onDestroy
     * ends it. Work launched here runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Android calls onCreate before onStartCommand, so both lateinit fields are set before
     * startForeground reads notifier.
     */
    private lateinit var state: NotificationStateStore
    private lateinit var notifier: LocalNotifier
    /**
     * This holds the running poll coroutine, so repeated start commands reuse it instead of
     * launching a second loop.
     */
    private var loop: Job? = null

    override fun onCreate() {
        super.onCreate()
        state = NotificationStateStore(this)
        notifier = LocalNotifier(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command promotes the service to the foreground with a generic text, before
        // any poll has run.
        startForeground(
            FOREGROUND_ID,
            notifier.serviceNotification("ТутСвои", "Следим за заказами"),
        )
        // A new loop is launched only when none exists or the previous one has finished. When
        // pollLoop returns, the service stops itself.
        if (loop?.isActive != true) loop = scope.launch {
            pollLoop()
            stopSelf()
        }
        // START_STICKY asks the system to recreate the service after it is killed. The intent
        // argument is never read here, so a restart with a null intent behaves like any other
        // start.
        return START_STICKY
    }

    private suspend fun pollLoop() {
        // This counts consecutive unsuccessful polls, and any success resets it. For example,
        // fail, ok, fail keeps the loop going, but fail, fail returns right after the second
        // failure without waiting.
        var failures = 0
        while (scope.isActive) {
            // Any exception thrown by pollOnce counts as a failed poll, the same as a false
            // result.
            val ok = try {
                pollOnce()
            } catch (_: Throwable) {
                false
            }
            if (ok) {
                failures = 0
            } else {
                failures += 1
                if (failures >= 2) return
            }
            delay(POLL_MS)
        }
    }

    /**
     * The result is true when watching should continue. Store and Api are rebuilt on every poll,
     * so a changed token, address or setting applies on the next cycle.
     */
    private suspend fun pollOnce(): Boolean {
        val store = Store(applicationContext)
        // With no token the poll counts as a failure, so two polls in a row without one stop the
        // service.
        val token = store.token() ?: return false
        val newOrdersEnabled = store.notifyNewOrders()
        val api = Api(store.baseUrl(), token)
        val snapshot = withContext(Dispatchers.IO) {
            try {
                val builder = Request.Builder().url(api.base() + "/notify/watch")
                if (!api.token.isNullOrBlank()) {
                    builder.header("Authorization", "Bearer " + api.token)
                }
                builder.get()
                // The use block closes the response once the body string has been read.
                api.http.newCall(builder.build()).execute().use { response ->
                    val body = response.body?.string() ?: ""
                    if (!response.isSuccessful) {
                        // Prefer the server's error text, fall back to the HTTP code
                        val message = runCatching {
                            api.json.decodeFromString(ErrorBody.serializer(), body).error
                        }.getOrNull()
                        throw ApiCallException(message ?: "Ошибка ${response.code}", response.code)
                    }
                    // A body that cannot be decoded throws out of pollOnce and is counted as a
                    // failed poll.
                    api.json.decodeFromString(WatchSnapshot.serializer(), body)
                }
            } catch (e: ApiCallException) {
                throw e
            } catch (e: IOException) {
                // Network-level failures become an ApiCallException with code 0.
                throw ApiCallException(
                    "Служба не отвечает. Проверьте, что она запущена, а адрес верный.",
                    0,
                )
            }
        }
        // Notifications are sent before the ongoing notification text is refreshed.
        handleSnapshot(snapshot, newOrdersEnabled)
        // The first matching condition wins: an approved executor with new-order alerts on, then
        // any open work, then the fallback text.
        val text = when {
            snapshot.executorApproved && newOrdersEnabled -> "Ждём новые заказы"
            WatchRules.hasOpenWork(snapshot) -> "Следим за вашими заказами"
            else -> "Уведомления о новых заказах выключены"
        }
        // Posting again under the same ID replaces the text of the ongoing notification.
        startForeground(
            FOREGROUND_ID,
            notifier.serviceNotification("ТутСвои", text),
        )
        // A poll that loads fine but leaves nothing to watch still counts as a failure for
        // pollLoop.
        return WatchRules.shouldWatch(snapshot, newOrdersEnabled)
    }

    private fun handleSnapshot(snapshot: WatchSnapshot, newOrdersEnabled: Boolean) {
        if (newOrdersEnabled) {
            // The full set of current feed IDs is handed to the state store, and only the IDs it
            // returns lead to notifications.
            val ids = snapshot.feedOrders.map { it.id }.toSet()
            val news = state.newFeedOrders(ids)
            snapshot.feedOrders.filter { it.id in news }.forEach { order ->
                if (order.id != ActiveScreenTracker.openOrderId) {
                    notifier.newOrder(
                        "Новый заказ",
                        order.categoryTitle + "\n" + order.description,
                        order.id,
                    )
                }
            }
        }

        snapshot.myOrders.forEach { order ->
            val fp = "${order.status}|${order.responseCount}|${order.lastActivityAt}"
            // The change check runs before the on-screen check, so the state store sees every
            // order, including the one currently open.
            if (!state.orderChanged(order.id, fp)) return@forEach
            if (order.id == ActiveScreenTracker.openOrderId) return@forEach
            val ready = order.status == "awaiting_confirm"
            // An open order with zero responses matches no flag and is skipped below.
            val waitingForPick = order.status == "open" && order.responseCount > 0
            val completed = order.status == "completed"
            val inProgress = order.status == "in_progress"
            val cancelled = order.status == "cancelled"
            if (!(ready || waitingForPick || completed || inProgress || cancelled)) return@forEach
            val title = when {
                waitingForPick -> "Новый отклик"
                ready -> "Работа отмечена выполненной"
                completed -> "Заказ завершён"
                inProgress -> "Заказ в работе"
                cancelled -> "Заказ отменён"
                else -> statusTitle(order.status)
            }
            val text = if (waitingForPick) {
                "По вашему заказу уже ${order.responseCount} отклик(ов)"
            } else {
                statusTitle(order.status)
            }
            notifier.chatOrStatus(title, text, order.id)
        }

        snapshot.chats.forEach { chat ->
            val fp = "${chat.lastMessageAt}|${chat.lastSenderId}|${chat.status}|${chat.orderStatus}|${chat.priceStamp}"
            if (!state.chatChanged(chat.responseId, fp)) return@forEach
            // A chat is silenced when either its own response or its order is the one open on
            // screen.
            if (chat.responseId == ActiveScreenTracker.openResponseId) return@forEach
            if (chat.orderId == ActiveScreenTracker.openOrderId) return@forEach
            // Requiring a non-blank sender keeps a blank sender ID from matching a blank viewer
            // ID.
            val mine = chat.lastSenderId.isNotBlank() && chat.lastSenderId == snapshot.viewerId
            val chosen = chat.status == "won" && chat.orderStatus == "in_progress"
            when {
                chosen -> {
                    val title = if (mine) "Вы согласились" else "Заказчик согласился"
                    val text = chat.peerName + if (mine) "" else " выбрал вас"
                    // When the viewer agreed themselves, nothing is posted, even though a title
                    // and text were built above.
                    if (mine) return@forEach
                    notifier.chatOrStatus(title, text, chat.orderId, chat.responseId)
                }
                // Closed or cancelled responses are notified ahead of the own-message check, so
                // they alert even when the viewer sent the last message.
                chat.status == "lost" -> notifier.chatOrStatus(
                    "Заказ уже взяли",
                    "Отклик по заказу закрыт",
                    chat.orderId,
                    chat.responseId,
                )
                chat.status == "cancelled" -> notifier.chatOrStatus(
                    "Отказ от заказа",
                    chat.peerName,
                    chat.orderId,
                    chat.responseId,
                )
                mine -> { /* own message - skip */ }
                chat.lastText.isNotBlank() -> notifier.chatOrStatus(
                    chat.peerName,
                    chat.lastText,
                    chat.orderId,
                    chat.responseId,
                )
                chat.priceStamp.isNotBlank() -> {
                    // A "free" price stamp gets its own text, and any other stamp shows the peer
                    // name.
                    val text = if (chat.priceStamp == "free") "Помогут бесплатно" else chat.peerName
                    notifier.chatOrStatus(
                        "Предложена цена",
                        text,
                        chat.orderId,
                        chat.responseId,
                    )
                }
                else -> { /* nothing to show - skip */ }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling the scope ends pollLoop, so the stopSelf after it is not reached.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val FOREGROUND_ID = 2101
        /**
         * The delay starts after a poll completes, so one cycle lasts the request time plus 5000
         * ms.
         */
        private const val POLL_MS = 5000L
    }
}
