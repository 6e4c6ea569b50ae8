/*
 * Drives the admin screens on a Device launched by DeviceTest against its server, while AdminSeed
 * makes the other accounts, orders, chats and documents over HTTP. Each UI test first calls
 * openAdmin, then taps visible labels and waits for texts. It checks the server side through
 * seed.me or direct Api calls. The admin account is a lazy property that openAdmin touches before
 * sign-in, so it exists on the server first; tests that need instant executor approval pass it to
 * seed.executor. The last test calls adminText on ApiCallException directly to check when it signs
 * the AppModel out.
 */
package ru.dornevel.doska.ui

import android.content.Intent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.AdminChatDetail
import ru.dornevel.doska.data.AdminOverview
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.AuthResult
import ru.dornevel.doska.data.SupportCreateBody
import ru.dornevel.doska.data.SupportTicketDetail
import ru.dornevel.doska.device.Device
import ru.dornevel.doska.device.DeviceTest
import ru.dornevel.doska.ui.AdminSeed.Companion.ADMIN
import ru.dornevel.doska.ui.AdminSeed.Companion.PARENT
import ru.dornevel.doska.ui.AdminSeed.Companion.PASSWORD

/** Issue 7: the admin screens, each job from the app's start on the phone stand-in against the server stand-in. */
class AdminScreensTest : DeviceTest() {
    /**
     * Lazy, so server.baseUrl is read when a test first uses the seed rather than when the class
     * is built.
     */
    private val seed by lazy { AdminSeed(server.baseUrl) }
    private val admin: AuthResult by lazy { seed.account(ADMIN, "Админ") }

    /** The admin signs in on a fresh phone and opens «Открыть проверки» in the cabinet; «Назад» is the top bar's arrow. */
    private fun openAdmin(): Device {
        // Reading the lazy property signs the admin up through AdminSeed before the phone signs in
        // with the same number and password.
        admin
        val d = launch()
        d.signIn(ADMIN, PASSWORD)
        d.tap("Кабинет")
        d.tap("Открыть проверки")
        // This text marks the admin overview; every return to it below waits for it.
        d.waitFor("Видно только вам.")
        return d
    }

    /**
     * Gives the newest ACTION_DIAL intent's data as a string, or null if none was started; tests
     * compare it with a tel: URI.
     */
    private fun Device.dialled(): String? = startedActivities().lastOrNull { it.action == Intent.ACTION_DIAL }?.data?.toString()

    @Test
    fun overviewCountsLinksAndBack() {
        seed.executor("79990000101", "Анна")
        val d = openAdmin()
        // Only the pending executor counts for Допуск; no payment has been sent yet.
        d.waitFor("Допуск: 1 · оплаты: 0")
        seed.post(seed.account("79990000102", "Борис"), "/me/payment")
        // The payment was sent after the overview loaded, so the figure changes here only after
        // Обновить.
        d.tap("Обновить")
        d.waitFor("Допуск: 1 · оплаты: 1")
        // Each link must open a page recognised by its text, and Назад must bring the overview
        // back before the next link.
        mapOf(
            "Сводка" to "По категориям", "Заявки" to "Пожертвования", "Поддержка" to "Обращений нет.",
            "Маркетплейсы" to "Паспорт для доставки с маркетплейсов", "Люди" to "Имя или номер", "Заказы" to "Заказов нет.",
            "Чаты" to "Переписок нет.", "Отзывы" to "Отзывов нет.", "Звонки" to "Запросы кода для входа",
        ).forEach { (link, page) ->
            d.tap(link)
            d.waitFor(page)
            d.tap("Назад")
            d.waitFor("Видно только вам.")
        }
        seed.executor("79990000103", "Вера")
        d.tap("Люди")
        d.waitFor("Вера")
        d.tap("Вера")
        d.waitFor("Заказов: 0 · откликов: 0 · отказов: 0")
        d.tap("Назад")
        d.tap("Назад")
        // Вера joined after the first load, so the counts read Допуск 2 (Анна and Вера both
        // waiting) with one payment pending.
        d.waitFor("Допуск: 2 · оплаты: 1")
        d.tap("Назад")
        d.waitFor("Новый заказ")
    }

    @Test
    fun queueApprovesExecutorAndReviewsPayments() {
        val anna = seed.executor("79990000101", "Анна")
        val boris = seed.account("79990000102", "Борис")
        val vera = seed.account("79990000103", "Вера")
        seed.post(boris, "/me/payment")
        seed.post(vera, "/me/payment")
        val d = openAdmin()
        d.tap("Заявки")
        d.waitFor("Анна")
        d.tap("Позвонить")
        assertEquals("tel:+79990000101", d.dialled())
        d.tap("Допустить")
        d.waitFor("Заявок нет.")
        assertEquals("approved", seed.me(anna).executorStatus)
        // One tap confirms a single payment, and the asserts show it is Вера's; the next Отклонить
        // refuses Борис, leaving him with neither a pending payment nor a subscription.
        d.tap("Подтвердить оплату")
        assertFalse(d.has("Подтверждённых оплат ещё нет."))
        assertTrue(seed.me(vera).subscriptionActive)
        d.tap("Отклонить")
        d.waitFor("Заявок на проверку перевода нет.")
        assertFalse(seed.me(boris).paymentPending)
        assertFalse(seed.me(boris).subscriptionActive)
    }

    @Test
    fun statsShowFiguresCategoriesAndCancellations() {
        val egor = seed.executor("79990000101", "Егор", admin)
        val zoya = seed.account("79990000102", "Зоя")
        // deal leaves one completed, reviewed order; the second order is taken and then given up
        // by Егор.
        seed.deal(zoya, egor)
        val order = seed.order(zoya, "Повесить полку")
        seed.taken(zoya, egor, order)
        seed.post(egor, "/orders/$order/give-up")
        val d = openAdmin()
        d.tap("Сводка")
        // Three people (the admin, Егор and Зоя) and two home orders, one of them done; the
        // give-up appears as a category and executor line.
        d.waitFor("Людей: 3")
        d.waitFor("Выполнено: 1")
        d.waitFor("Помощь по дому: заказов 2, выполнено 1")
        d.waitFor("Помощь по дому · Егор")
    }

    @Test
    fun usersSearchAndUserPage() {
        val boris = seed.account("79990000102", "Борис")
        seed.order(boris, "Вскопать грядки")
        val vera = seed.executor("79990000103", "Вера")
        val galya = seed.executor("79990000104", "Галя")
        val d = openAdmin()
        d.tap("Люди")
        d.waitFor("Вера")
        // The lower-case query finds Борис, so name search ignores case; the later digit query
        // finds Вера by part of her phone.
        d.type("Имя или номер", "бор")
        d.waitFor("Борис")
        assertFalse(d.has("Вера"))
        d.tap("Борис")
        d.waitFor("Заказов: 1 · откликов: 0 · отказов: 0")
        d.waitFor("Вскопать грядки")
        d.tap("Назад")
        d.type("Имя или номер", "0000103")
        d.waitFor("Вера")
        assertFalse(d.has("Борис"))
        d.tap("Вера")
        d.waitFor("Ждёт допуска")
        d.waitFor("Помощь по дому")
        d.tap("Позвонить")
        assertEquals("tel:+79990000103", d.dialled())
        // Approving from the user page turns Ждёт допуска into На связи; Отказать for Галя gives
        // Отклонён and rejected.
        d.tap("Допустить")
        d.waitFor("На связи")
        assertEquals("approved", seed.me(vera).executorStatus)
        d.tap("Назад")
        d.type("Имя или номер", "Галя")
        d.tap("Галя")
        d.tap("Отказать")
        d.waitFor("Отклонён")
        assertEquals("rejected", seed.me(galya).executorStatus)
    }

    @Test
    fun ordersListAndOrderPage() {
        seed.deal(seed.account("79990000102", "Зоя"), seed.executor("79990000101", "Егор", admin))
        val d = openAdmin()
        d.tap("Заказы")
        d.tap("Помощь по дому · Выполнен")
        d.waitFor("Починить кран")
        listOf(
            "ул. Садовая, 1", "Цена: 500 ₽", "Заказчик: Зоя · +7 999 000-01-02", "Исполнитель: Егор · +7 999 000-01-01",
            "Выполнен ", "Подтверждён ", "Оценка: 5", "Всё отлично", "Егор · В работе",
        ).forEach { d.waitFor(it) }
    }

    @Test
    fun chatsListMessagesVoiceAndOrder() {
        val zoya = seed.account("79990000102", "Зоя")
        val egor = seed.executor("79990000101", "Егор", admin)
        val order = seed.order(zoya)
        val resp = seed.id(egor, "/orders/$order/respond")
        seed.post(zoya, "/responses/$resp/messages", mapOf("text" to "Когда удобно?"))
        val clip = File.createTempFile("voice", ".m4a").apply { writeBytes(ByteArray(4000) { it.toByte() }) }
        // The clip is 4000 bytes reported as 3000 ms, which the chat row shows as 3 с.
        seed.voice(egor, resp, clip, 3000)
        val d = openAdmin()
        d.tap("Чаты")
        d.tap("Зоя — Егор")
        d.waitFor("Когда удобно?")
        // The phone's speaker stand-in plays every clip for 1 s: the clip is fetched, plays («Стоп»), then ends.
        val clipId = runBlocking { seed.api(admin.token).get<AdminChatDetail>("/admin/chats/$resp") }.messages.last().id
        d.tap("Голосовое, 3 с")
        // The file must be in the cache right after the tap, before playback ends.
        assertTrue(File(RuntimeEnvironment.getApplication().cacheDir, "voice_$clipId.m4a").exists())
        assertFalse(d.has("Не удалось воспроизвести"))
        // 1.5 outlasts the 1 s playback, so the label is expected back afterwards.
        d.wait(1.5)
        d.waitFor("Голосовое, 3 с")
        d.tap("К заказу")
        d.waitFor("Заказчик: Зоя · +7 999 000-01-02")
        d.waitFor("Починить кран")
    }

    @Test
    fun supportTicketReply() {
        val lena = seed.account("79990000105", "Лена")
        val ticket = runBlocking {
            seed.api(lena.token).post<SupportTicketDetail>("/support/tickets", SupportCreateBody("problem", "Не приходит код"))
        }
        val d = openAdmin()
        d.tap("Поддержка")
        d.tap("Лена · Проблема")
        d.waitFor("Не приходит код")
        // The kind problem shows as Проблема; the reply switches the ticket to Есть ответ.
        d.waitFor("Проблема · Ожидает ответа")
        d.type("Ответ", "Проверьте номер")
        d.tap("Ответить")
        d.waitFor("Проблема · Есть ответ")
        d.waitFor("Проверьте номер")
        val seen = runBlocking { seed.api(lena.token).get<SupportTicketDetail>("/support/tickets/${ticket.id}") }
        // Read with Лена's own token, the ticket must hold the reply marked as from the admin.
        assertTrue(seen.messages.any { it.fromAdmin && it.text == "Проверьте номер" })
    }

    @Test
    fun reviewsAndCalls() {
        seed.deal(seed.account("79990000102", "Зоя"), seed.executor("79990000101", "Егор", admin))
        val d = openAdmin()
        d.tap("Отзывы")
        d.waitFor("Оценка 5 · Помощь по дому")
        d.waitFor("Зоя → Егор")
        d.tap("Оценка 5 · Помощь по дому")
        d.waitFor("Починить кран")
        d.tap("Назад")
        d.tap("Назад")
        d.tap("Звонки")
        d.waitFor("+7 999 000-01-02")
        d.tap("Позвонить")
        // Every seeded number here begins with 7999000 and several may be listed, so only that
        // common prefix is checked.
        assertTrue(d.dialled()!!.startsWith("tel:+7999000"))
    }

    private fun passportFor(phone: String, name: String): AuthResult {
        val u = seed.account(phone, name)
        // Two 600-byte temp photos, one for each passport kind AdminSeed.passport submits.
        val photos = (1..2).map { File.createTempFile("passport", ".jpg").apply { writeBytes(ByteArray(600) { b -> b.toByte() }) } }
        seed.passport(u, photos)
        return u
    }

    @Test
    fun marketplaceListChipsAndDecisions() {
        val masha = passportFor("79990000106", "Маша")
        val d = openAdmin()
        d.tap("Маркетплейсы")
        d.tap("Маша")
        d.waitFor("Документы на проверке")
        d.tap("Одобрить")
        d.waitFor("Проверка пройдена")
        assertEquals("approved", seed.me(masha).marketplaceStatus)
        d.type("Причина снятия допуска", "Паспорт просрочен")
        // Revoking after approval needs its own reason field, and the reason is stored as
        // marketplaceNote.
        d.tap("Снять допуск")
        d.waitFor("Документы отклонены")
        assertEquals("Паспорт просрочен", seed.me(masha).marketplaceNote)
        d.tap("Назад")
        // Back on the list, the current filter no longer shows Маша; the Нет chip lists her, Ок
        // does not, Все does.
        d.waitFor("Пока пусто")
        d.tap("Нет")
        d.waitFor("Маша")
        d.tap("Ок")
        d.waitFor("Пока пусто")
        d.tap("Все")
        d.waitFor("Маша")
    }

    // ── The rules these jobs rest on ──

    @Test
    fun rejectingDocumentsNeedsThreeCharacterReason() {
        val masha = passportFor("79990000106", "Маша")
        val d = openAdmin()
        d.tap("Маркетплейсы")
        d.tap("Маша")
        d.waitFor("Документы на проверке")
        // With no reason typed, the button is drawn disabled.
        assertTrue(d.screen().contains("[Отклонить] (disabled)"))
        // Four characters with the spaces but two without, so the tap must leave the status
        // pending; Размыто then passes.
        d.type("Причина отклонения", " ок ")
        d.tap("Отклонить")
        assertEquals("pending", seed.me(masha).marketplaceStatus)
        d.type("Причина отклонения", "Размыто")
        d.tap("Отклонить")
        d.waitFor("Документы отклонены")
        assertEquals("Размыто", seed.me(masha).marketplaceNote)
    }

    @Test
    fun minorNeedsParentConsent() {
        // seed.executor with minor and no admin leaves the teen pending, with the parent's data
        // attached.
        val teen = seed.executor("79990000107", "Петя", minor = true)
        val d = openAdmin()
        d.tap("Заявки")
        d.waitFor("Подросток 14–17")
        d.tap("Позвонить родителю")
        assertEquals("tel:+$PARENT", d.dialled())
        d.tap("Допустить")
        // Without the consent box, Допустить only shows this notice and the status stays pending.
        d.waitFor("Для подростка нужно согласие родителя")
        assertEquals("pending", seed.me(teen).executorStatus)
        d.tap("Согласие родителя получено")
        d.tap("Допустить")
        d.waitFor("Заявок нет.")
        assertEquals("approved", seed.me(teen).executorStatus)
    }

    @Test
    fun adminTextLogsOutOnly401NotServersRefusal() {
        val model = AppModel(RuntimeEnvironment.getApplication())
        val anna = seed.account("79990000101", "Анна")
        model.onAuth(anna)
        fun fail(token: String) = runBlocking {
            runCatching { seed.api(token).get<AdminOverview>("/admin/overview") }.exceptionOrNull() as ApiCallException
        }
        val refused = fail(anna.token)
        // An account that is not an admin is refused with 403; adminText returns the message
        // unchanged and keeps the session token.
        assertEquals(403, refused.code)
        assertEquals(refused.message, refused.adminText(model))
        assertEquals(anna.token, model.token)
        // A 401 from the unknown token makes adminText clear the model's token, as the null check
        // shows.
        assertEquals(401, fail("stale").also { it.adminText(model) }.code)
        assertNull(model.token)
    }
}
