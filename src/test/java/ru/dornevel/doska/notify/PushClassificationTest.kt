/*
 * Feeds data pushes to DoskaFirebaseService.onMessageReceived and checks what the
 * NotificationManager shadow records. The push helper first snapshots the posted notifications. It
 * then delivers one RemoteMessage, built from key pairs and an optional notification part. It
 * flattens the first new notification and its content intent's extras into one pipe-joined string,
 * or returns null when nothing was posted, so a dropped push reads as null. ActiveScreenTracker's
 * three open ids are shared state: one test sets them to suppress pushes, and reset clears them
 * after every test.
 */
package ru.dornevel.doska.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** DoskaFirebaseService's branches: which channel, text and screen a push gets, and when it is dropped. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PushClassificationTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * create() runs the service's onCreate before any test calls onMessageReceived.
     */
    private val service = Robolectric.buildService(DoskaFirebaseService::class.java).create().get()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @After
    fun reset() {
        // All three ids are cleared, otherwise an id set in nothingIsShownForTheScreenThatIsOpen
        // would silence matching pushes in later tests.
        ActiveScreenTracker.openOrderId = null
        ActiveScreenTracker.openResponseId = null
        ActiveScreenTracker.openSupportTicketId = null
    }

    /** Delivers a data push and answers the new notification as "channel|title|text|open|order|response|ticket", or null. */
    private fun push(vararg kv: Pair<String, String>, part: RemoteMessage.Notification? = null): String? {
        // Earlier pushes in the same test stay in the shadow's list, so only a notification absent
        // from this snapshot counts.
        val before = shadowOf(manager).allNotifications
        service.onMessageReceived(RemoteMessage(mapOf(*kv), part))
        val n: Notification = shadowOf(manager).allNotifications.firstOrNull { it !in before } ?: return null
        // Extras the intent lacks join as the text "null", which is why the expected strings carry
        // it.
        val i = shadowOf(n.contentIntent).savedIntent
        return listOf(
            n.channelId, n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT),
            i.getStringExtra("open_screen"), i.getStringExtra("order_id"), i.getStringExtra("response_id"), i.getStringExtra("ticket_id"),
        ).joinToString("|")
    }

    @Test
    fun newOrderGoesToTheNewOrdersChannelAndIsMarkedSeen() {
        assertEquals(
            "doska_new_orders_v2|Новый заказ|Уборка|order|o1|null|null",
            push("kind" to "NEW_ORDER", "order_id" to "o1", "title" to "Новый заказ", "body" to "Уборка"),
        )
        // The test expects newFeedOrders to filter out o1 once its NEW_ORDER push has been shown.
        assertEquals(emptySet<String>(), NotificationStateStore(app).newFeedOrders(setOf("o1")))
        // open_screen=order without a response counts as an order push too; with one it is a chat.
        assertEquals("doska_new_orders_v2|ТутСвои|Новый отклик|order|o2|null|null", push("open_screen" to "order", "order_id" to "o2", "body" to "Новый отклик"))
        // Adding a response id turns the same keys into a chat: chat channel and open_screen chat.
        assertEquals(
            "doska_chat_v2|Пётр|Привет|chat|o2|r2|null",
            push("open_screen" to "order", "order_id" to "o2", "response_id" to "r2", "title" to "Пётр", "body" to "Привет"),
        )
    }

    @Test
    fun supportAndStatusPushesUseTheChatChannel() {
        assertEquals("doska_chat_v2|Поддержка|Ответ|support|null|null|t1", push("kind" to "SUPPORT", "ticket_id" to "t1", "title" to "Поддержка", "body" to "Ответ"))
        // CHAT_STATUS uses the chat channel but still opens the order; with no title, the fixed
        // ТутСвои is used.
        assertEquals("doska_chat_v2|ТутСвои|Заказ в работе|order|o3|null|null", push("order_id" to "o3", "kind" to "CHAT_STATUS", "body" to "Заказ в работе"))
        // The notification part wins over the data keys; a push with no body at all is dropped.
        assertEquals("doska_chat_v2|Т|Б|chat|null|r4|null", push("response_id" to "r4", "body" to "x", part = RemoteMessage.Notification("Т", "Б")))
        assertEquals(null, push("response_id" to "r4", "title" to "Без текста"))
    }

    @Test
    fun nothingIsShownForTheScreenThatIsOpen() {
        ActiveScreenTracker.openOrderId = "o1"
        ActiveScreenTracker.openResponseId = "r1"
        ActiveScreenTracker.openSupportTicketId = "t1"
        assertEquals(null, push("kind" to "NEW_ORDER", "order_id" to "o1", "body" to "b"))
        // The open response r1 alone suppresses this push, although its order o9 is not the open
        // one.
        assertEquals(null, push("response_id" to "r1", "order_id" to "o9", "body" to "b"))
        assertEquals(null, push("order_id" to "o1", "kind" to "CHAT_STATUS", "body" to "b"))
        assertEquals(null, push("kind" to "SUPPORT", "ticket_id" to "t1", "body" to "b"))
        // Suppression needs the exact ticket id: t2 is shown while t1 is open.
        assertEquals("doska_chat_v2|ТутСвои|b|support|null|null|t2", push("kind" to "SUPPORT", "ticket_id" to "t2", "body" to "b"))
    }
}
