/*
 * Tests notification behaviour on the device with other users acting through their own Api clients
 * against the same server. Covered: the permission prompt after sign-in and the channels' sound
 * and vibration; push token registration, rotation and clearing on logout; how pushes pick a
 * channel and are suppressed for the screen already open; where a tapped notification leads; and
 * polling by WatchService when push is off. The last test reads intent extras straight through
 * MainActivity's private parser.
 */
package ru.dornevel.doska.notify

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import ru.dornevel.doska.MainActivity
import ru.dornevel.doska.NotificationOpenRequest
import ru.dornevel.doska.R
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.AuthResult
import ru.dornevel.doska.data.CreateOrderBody
import ru.dornevel.doska.data.FinishBody
import ru.dornevel.doska.data.IdDto
import ru.dornevel.doska.data.Me
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.StartBody
import ru.dornevel.doska.data.StartResult
import ru.dornevel.doska.data.Store
import ru.dornevel.doska.data.SupportCreateBody
import ru.dornevel.doska.data.SupportTicketDetail
import ru.dornevel.doska.data.TextBody
import ru.dornevel.doska.device.Device
import ru.dornevel.doska.device.DeviceTest

/** Issue 8's jobs on the phone stand-in; other people act through the server as their own phones would. */
class NotificationJobsTest : DeviceTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val me = "79990000101"

    /**
     * Signs up through start and finish using the server's devCode (the double-bang fails fast if
     * the server sends none), with password pass1 for every account, and returns an Api that
     * carries the new token.
     */
    private fun account(phone: String, name: String): Api = runBlocking {
        val anon = Api(server.baseUrl, null)
        val start: StartResult = anon.post("/auth/start", StartBody(phone))
        val auth: AuthResult = anon.post("/auth/finish", FinishBody(phone, start.devCode!!, "pass1", name))
        Api(server.baseUrl, auth.token)
    }

    /**
     * Lazy, so the admin account is created only when a test first needs an approval, and only
     * once per test instance.
     */
    private val admin by lazy { account("79990000001", "Админ") }

    /** An executor of "Помощь по дому", approved by the admin. */
    private fun executor(phone: String, name: String): Api = account(phone, name).also { api ->
        runBlocking {
            // Applies for cat-home and has the admin approve the returned user id, so the account
            // can receive home-category orders.
            val id = api.post<Me>("/executor/apply", mapOf("name" to name, "categoryIds" to listOf("cat-home"))).id
            admin.post<OkDto>("/admin/users/$id/approve")
        }
    }

    /**
     * Creates a cat-home order at a fixed address and returns only its id.
     */
    private fun Api.order(text: String) = runBlocking { post<IdDto>("/orders", CreateOrderBody("cat-home", text, "ул. Лесная, 3")).id }

    private fun awaitNotification(d: Device, text: String): String {
        // Polls up to 15 times, one second apart, and returns the whole notification listing once
        // it contains the text; otherwise it fails and prints the listing.
        repeat(15) { d.notifications().let { if (text in it) return it }; d.wait(1.0) }
        throw AssertionError("no notification \"$text\":\n" + d.notifications())
    }

    @Test
    fun signedInAppAsksForNotificationsAndMakesItsChannels() {
        account(me, "Анна")
        val d = launch()
        d.signIn(me, "pass1")
        // Signing in must trigger the notification permission request, which shows up in the
        // screen dump.
        assertTrue(d.screen().contains("[permission asked] android.permission.POST_NOTIFICATIONS"))
        d.allow()
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS))
        // Channel sounds are android.resource URIs built from the package name and the raw
        // resource id.
        fun sound(id: Int) = Uri.parse("android.resource://ru.dornevel.doska/$id")
        val orders = manager.getNotificationChannel(LocalNotifier.CHANNEL_NEW_ORDERS)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, orders.importance)
        assertEquals(sound(R.raw.doska_notify_order), orders.sound)
        assertArrayEquals(longArrayOf(0, 110, 70, 130), orders.vibrationPattern)
        val chat = manager.getNotificationChannel(LocalNotifier.CHANNEL_CHAT)
        assertEquals(sound(R.raw.doska_notify_chat), chat.sound)
        assertArrayEquals(longArrayOf(0, 90, 60, 90), chat.vibrationPattern)
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("doska_service_v1").importance)
        // read returns -1 at end of stream, so a value of 0 or more proves the chat sound resource
        // has at least one byte.
        assertTrue(app.resources.openRawResource(R.raw.doska_notify_chat).use { it.read() } >= 0)
    }

    @Test
    fun withPushTheTokenIsRegisteredInsteadOfWatchingAndLogoutClearsIt() {
        executor(me, "Анна")
        val d = launch(push = true)
        d.signIn(me, "pass1")
        d.wait(1.0)
        val store = Store(app)
        runBlocking { assertTrue(store.fcmRegistered()); assertTrue(store.fcmToken()!!.startsWith("fcm-")) }
        // With push on, the polling service must not run.
        assertFalse("WatchService" in d.runningServices())
        // Rotates the token by calling the service's onNewToken directly; after a short wait the
        // store must hold the new value.
        Robolectric.buildService(DoskaFirebaseService::class.java).create().get().onNewToken("fcm-rotated")
        d.wait(1.0)
        runBlocking { assertEquals("fcm-rotated", store.fcmToken()) }
        d.tap("Кабинет")
        d.tap("Выйти")
        d.waitFor("Телефон")
        runBlocking { assertFalse(store.fcmRegistered()); assertNull(store.fcmToken()) }
    }

    @Test
    fun pushesPostTheirNotificationsExceptForTheOpenScreen() {
        val order = account(me, "Анна").order("Собрать шкаф")
        val d = launch(push = true)
        d.signIn(me, "pass1")
        // The NEW_ORDER kind goes to the new-orders channel. A push with response_id, and a
        // SUPPORT push, both go to the chat channel.
        d.push("kind" to "NEW_ORDER", "order_id" to order, "title" to "Новый заказ", "body" to "Собрать шкаф")
        d.push("response_id" to "r9", "order_id" to "o9", "title" to "Пётр", "body" to "Здравствуйте")
        d.push("kind" to "SUPPORT", "ticket_id" to "t9", "title" to "Поддержка", "body" to "Ответили")
        val shade = d.notifications()
        assertTrue(shade, shade.contains("Новый заказ | Собрать шкаф (doska_new_orders_v2)"))
        assertTrue(shade, shade.contains("Пётр | Здравствуйте (doska_chat_v2)"))
        assertTrue(shade, shade.contains("Поддержка | Ответили (doska_chat_v2)"))
        // Opens the order notification by the index that prefixes its line, up to the first dot.
        d.open(shade.lines().first { "Собрать шкаф" in it }.substringBefore('.').toInt())
        // While that order's screen is open, pushes for it (an order screen or a CHAT_STATUS kind)
        // must not be posted.
        d.push("open_screen" to "order", "order_id" to order, "title" to "Заказ", "body" to "Снова")
        d.push("order_id" to order, "kind" to "CHAT_STATUS", "title" to "Статус", "body" to "Снова")
        assertFalse(d.notifications().contains("Снова"))
    }

    @Test
    fun tappingANotificationOpensItsOrderChatOrTicket() {
        val anna = account(me, "Анна")
        val order = anna.order("Повесить полку")
        val petr = executor("79990000102", "Пётр")
        val response = runBlocking { petr.post<IdDto>("/orders/$order/respond").id }
        runBlocking { petr.post<OkDto>("/responses/$response/messages", TextBody("Буду в пять")) }
        val ticket = runBlocking { anna.post<SupportTicketDetail>("/support/tickets", SupportCreateBody("problem", "Не звонит мастер")).id }
        val d = launch(push = true)
        d.signIn(me, "pass1")
        // Posts one push with a fixed body, opens the newest notification, waits for the expected
        // text and returns with back.
        fun openPush(vararg kv: Pair<String, String>, shows: String) {
            d.push(*kv, "body" to "b")
            d.open(1)
            d.waitFor(shows)
            d.back()
        }
        openPush("open_screen" to "order", "order_id" to order, shows = "Повесить полку")
        openPush("response_id" to response, "order_id" to order, shows = "Буду в пять")
        openPush("kind" to "SUPPORT", "ticket_id" to ticket, shows = "Не звонит мастер")
        // A SUPPORT push without ticket_id opens the support screen, which lists the user's
        // ticket.
        d.push("kind" to "SUPPORT", "body" to "b")
        d.open(1)
        assertTrue(d.waitFor("Поддержка").contains("Не звонит мастер"))
    }

    @Test
    fun withoutPushTheWatchServicePollsNotifiesAndStopsOnLogout() {
        val anna = executor(me, "Анна")
        val own = anna.order("Собрать шкаф")
        val d = launch()
        d.signIn(me, "pass1")
        // Gives WatchService time to start after sign-in.
        d.wait(2.0)
        assertTrue(d.runningServices().toString(), "WatchService" in d.runningServices())
        account("79990000103", "Ольга").order("Покрасить забор")
        // Another user's order in the home category is found by polling and posted on the
        // new-orders channel.
        awaitNotification(d, "Помощь по дому\nПокрасить забор (doska_new_orders_v2)")
        val petr = executor("79990000102", "Пётр")
        val response = runBlocking { petr.post<IdDto>("/orders/$own/respond").id }
        // The first response to Anna's own order posts a response-count notice on the chat
        // channel.
        awaitNotification(d, "Новый отклик | По вашему заказу уже 1 отклик(ов) (doska_chat_v2)")
        runBlocking { petr.post<OkDto>("/responses/$response/messages", TextBody("Могу завтра")) }
        awaitNotification(d, "Пётр | Могу завтра (doska_chat_v2)")
        d.tap("Кабинет")
        d.tap("Выйти")
        d.waitFor("Телефон")
        // Logging out must stop the polling service.
        assertFalse("WatchService" in d.runningServices())
    }

    @Test
    fun anIntentWithoutAScreenNameOpensWhatItsIdsPointTo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // toNotificationOpenRequest is private, so it is reached by reflection with its access
        // check turned off.
        val read = MainActivity::class.java.getDeclaredMethod("toNotificationOpenRequest", Intent::class.java).apply { isAccessible = true }
        fun request(vararg kv: Pair<String, String>) = read.invoke(activity, Intent().apply { kv.forEach { (k, v) -> putExtra(k, v) } })
        // Both ids mean chat and an order id alone means order. A ticket id means support, an
        // explicit open_screen is kept, and no extras give null.
        assertEquals(NotificationOpenRequest("chat", "o1", "r1"), request("order_id" to "o1", "response_id" to "r1"))
        assertEquals(NotificationOpenRequest("order", "o1", ""), request("order_id" to "o1"))
        assertEquals(NotificationOpenRequest("support", "", "", "t1"), request("ticket_id" to "t1"))
        assertEquals(NotificationOpenRequest("home", "", ""), request("open_screen" to "home"))
        assertNull(request())
    }
}
