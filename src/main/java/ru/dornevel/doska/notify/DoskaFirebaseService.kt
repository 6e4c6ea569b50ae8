/*
 * Receives push messages and decides which local notification to post, if any. A message with no
 * body in either the notification or the data is dropped. Otherwise it is classed as a new order,
 * a support reply or a chat/status event, and it is suppressed when ActiveScreenTracker shows the
 * matching screen is open. Token uploads run on an IO coroutine scope, so onNewToken returns at
 * once.
 */
package ru.dornevel.doska.notify

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DoskaFirebaseService : FirebaseMessagingService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        scope.launch {
            FcmRegistrar.uploadToken(applicationContext, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val title = message.notification?.title
            ?: data["title"]
            ?: "ТутСвои"
        val body = message.notification?.body
            ?: data["body"]
            ?: return

        val orderId = data["order_id"].orEmpty()
        val responseId = data["response_id"].orEmpty()
        val ticketId = data["ticket_id"].orEmpty()
        val kind = data["kind"].orEmpty()
        val openScreen = data["open_screen"].orEmpty()

        // An "order" screen counts as a new order only when there is no response id; with one, the
        // message falls through to the chat path.
        val isOrder = kind == "NEW_ORDER" ||
            (openScreen == "order" && responseId.isBlank())
        val isSupport = kind == "SUPPORT" || openScreen == "support"

        if (isOrder) {
            if (orderId.isNotBlank()) {
                // Recorded even when the alert is suppressed below, so a later feed comparison
                // does not report this order again.
                NotificationStateStore(this).markFeedOrderSeen(orderId)
            }
            if (orderId.isNotBlank() && orderId == ActiveScreenTracker.openOrderId) return
            LocalNotifier(this).newOrder(title, body, orderId)
            return
        }

        if (isSupport) {
            if (ticketId.isNotBlank() && ticketId == ActiveScreenTracker.openSupportTicketId) return
            LocalNotifier(this).supportReply(title, body, ticketId)
            return
        }

        if (responseId.isNotBlank() && responseId == ActiveScreenTracker.openResponseId) return
        if (orderId.isNotBlank() && orderId == ActiveScreenTracker.openOrderId) return
        LocalNotifier(this).chatOrStatus(title, body, orderId, responseId)
    }
}
