/*
 * Drives MainActivity's cabinet, marketplace and support screens on a Device against DeviceTest's
 * server. The account, apply and decide helpers and the admin calls prepare state through Api.
 * cabinet opens the app already signed in by writing the token to Store. reload makes the home
 * screen fetch the profile again, so server changes made mid-test become visible. Results are
 * checked on screen and through /me, Store, running services, the clipboard, toasts and
 * ActiveScreenTracker.
 */
package ru.dornevel.doska.ui

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.RuntimeEnvironment
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApplyBody
import ru.dornevel.doska.data.AuthResult
import ru.dornevel.doska.data.DecideBody
import ru.dornevel.doska.data.FinishBody
import ru.dornevel.doska.data.MarketplaceSubmitRequest
import ru.dornevel.doska.data.Me
import ru.dornevel.doska.data.StartBody
import ru.dornevel.doska.data.StartResult
import ru.dornevel.doska.data.Store
import ru.dornevel.doska.data.SupportTicketList
import ru.dornevel.doska.data.TextBody
import ru.dornevel.doska.device.Device
import ru.dornevel.doska.device.DeviceTest
import ru.dornevel.doska.notify.ActiveScreenTracker
import ru.dornevel.doska.server.DoskaServer

/** Issue 6: the cabinet, marketplace documents and support, through MainActivity against the server stand-in. */
class CabinetTest : DeviceTest() {
  /**
   * The rule gives each test a fresh folder for photo files and removes it afterwards.
   */
  @get:Rule val tmp = TemporaryFolder()
  /**
   * A getter, so the current application is fetched on each use.
   */
  private val app get() = RuntimeEnvironment.getApplication()

  // Set-up the app has no screen for (sign-up of other accounts, admin decisions) goes straight to the server.
  private fun account(phone: String, name: String): String = runBlocking {
    val api = Api(server.baseUrl, null)
    api.post<StartResult>("/auth/start", StartBody(phone))
    // Only the token is kept; the user id comes from apply's Me or from /me.
    api.post<AuthResult>("/auth/finish", FinishBody(phone, "", "secret1", name)).token
  }

  /**
   * Runs a suspend block with an Api for the token as receiver, blocking until it answers.
   */
  private fun <T> call(token: String, block: suspend Api.() -> T): T = runBlocking { Api(server.baseUrl, token).block() }

  /**
   * Created on the first decision, review or reply, using the number adminChangesTheServerAddress
   * also gives to its second server.
   */
  private val admin by lazy { account("79990000001", "Админ") }

  private fun apply(token: String, vararg cats: String, minor: Boolean = false): Me = call(token) {
    // Parent name and phone are sent only for a minor; otherwise both are empty.
    post<Me>("/executor/apply", ApplyBody("Работник", cats.toList(), minor, if (minor) "Мама" else "", if (minor) "79990005555" else ""))
  }

  private fun decide(userId: String, approve: Boolean) = call(admin) { post<Unit>("/admin/executors/$userId", DecideBody(approve, true)) }

  /** Starts the app signed in as [token] and opens the «Кабинет» tab. */
  private fun cabinet(token: String): Device {
    // The token is stored before launch so the app opens signed in.
    runBlocking { Store(app).setToken(token) }
    return launch().also { it.waitFor("Кабинет", 30.0); it.tap("Кабинет"); it.waitFor("Профиль и заявки") }
  }

  /** Leaves home for the support list and comes back: home reloads the profile on resume. */
  private fun reload(d: Device) {
    d.tap("Поддержка")
    d.waitFor("Написать в поддержку")
    d.back()
    d.tap("Кабинет")
    d.waitFor("Профиль и заявки")
  }

  /**
   * A 64-byte file in the temporary folder.
   */
  private fun photo(name: String) = File(tmp.root, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }

  @Test
  fun profileShowsNameStatusAndBadges() {
    val d = launch()
    d.signUp("79990001001", "Анна", "secret1")
    d.tap("Кабинет")
    val s = d.waitFor("Профиль и заявки")
    for (t in listOf("Анна", "+7 999 000-10-01", "Заказчик", "Рейтинг появится после отзывов по завершённым заказам",
      "Сейчас вы заказчик. Ниже можно подать заявку исполнителя.")) assertTrue(t, d.has(t))
    // A plain customer gets no Уведомления block.
    assertFalse(s, d.has("Уведомления"))

    val t = account("79990001002", "Борис")
    val me = apply(t, "cat-marketplace")
    decide(me.id, true)
    val ids = call(t) { uploadMarketplaceDocs(listOf(photo("a.jpg"), photo("b.jpg"))) }.ids
    call(t) { post<Me>("/me/marketplace", MarketplaceSubmitRequest(ids, listOf("passport_main", "passport_reg"))) }
    // Борис is approved and has submitted two photos; after the grant, signing in as him must show
    // the passport badge, his work name and На связи.
    call(admin) { post<Unit>("/admin/marketplace-docs/review", mapOf("userId" to me.id, "decision" to "grant")) }
    d.tap("Выйти")
    d.signIn("79990001002", "secret1")
    d.tap("Кабинет")
    d.waitFor("Паспорт проверен")
    assertTrue(d.has("Работник") && d.has("На связи"))
  }

  @Test
  fun missingProfileShowsErrorAndRetry() {
    val t = account("79990001003", "Вера")
    // The server stops before launch, so the profile load fails; retrying fails again and the
    // button stays.
    server.stop()
    val d = cabinet(t)
    assertTrue(d.screen(), d.has("Служба не отвечает. Проверьте, что она запущена, а адрес верный.") && d.has("Повторить"))
    d.tap("Повторить")
    assertTrue(d.has("Повторить"))
  }

  @Test
  fun applyThenSaveCategories() {
    val t = account("79990001004", "Гена")
    val d = cabinet(t)
    d.type("Имя для заказов", "Гена Мастер")
    d.tap("Помощь по дому")
    // Applying with one category ticked gives Ждёт допуска and stores exactly cat-home.
    d.tap("Хочу выполнять заказы")
    d.waitFor("Ждёт допуска")
    assertTrue(d.has("Заявка ушла. Разработчик позвонит и подтвердит, что это вы.") && d.has("Гена Мастер"))
    assertEquals(listOf("cat-home"), call(t) { get<Me>("/me") }.categories.map { it.id })

    decide(call(t) { get<Me>("/me") }.id, true)
    reload(d)
    d.waitFor("Сохранить категории")
    d.tap("Сад и двор")
    d.tap("Сохранить категории")
    // Half a second for the save request to reach the server before /me is read.
    d.wait(0.5)
    val me = call(t) { get<Me>("/me") }
    assertEquals(setOf("cat-home", "cat-garden"), me.categories.map { it.id }.toSet())
    // Saving categories leaves the approved status untouched.
    assertEquals("approved", me.executorStatus)
  }

  @Test
  fun newOrderSwitchStoresAndSyncsTheWatch() {
    val t = account("79990001005", "Даша")
    decide(apply(t, "cat-home").id, true)
    val d = cabinet(t)
    // An approved executor with the switch on has WatchService running; switching off stores false
    // and stops it, and switching on again restores both.
    assertTrue(d.runningServices().toString(), "WatchService" in d.runningServices())
    d.tap("Получать уведомления о новых заказах")
    assertFalse(runBlocking { Store(app).notifyNewOrders() })
    assertFalse(d.runningServices().toString(), "WatchService" in d.runningServices())
    d.tap("Получать уведомления о новых заказах")
    assertTrue(runBlocking { Store(app).notifyNewOrders() })
    assertTrue("WatchService" in d.runningServices())
  }

  @Test
  fun marketplaceDocumentsGoToReviewAndShowTheNote() {
    val t = account("79990001006", "Егор")
    val d = cabinet(t)
    d.tap("Маркетплейс")
    d.waitFor("Документы не загружены")
    d.tap("Выбрать фото паспорта")
    d.pick(photo("a.jpg"), photo("b.jpg"))
    d.waitFor("Выбрано фото: 2")
    d.tap("Отправить на проверку")
    d.waitFor("Документы на проверке")
    val me = call(t) { get<Me>("/me") }
    assertEquals("pending", me.marketplaceStatus)

    // The rejection carries a reason, which the cabinet shows after reload next to a fresh submit
    // button.
    call(admin) { post<Unit>("/admin/marketplace-docs/review", mapOf("userId" to me.id, "decision" to "reject", "reason" to "Фото размыто")) }
    reload(d)
    d.waitFor("Документы отклонены")
    assertTrue(d.has("Фото размыто") && d.has("Отправить на проверку"))
  }

  @Test
  fun donationNumberIsCopied() {
    val d = cabinet(account("79990001007", "Жанна"))
    d.tap("+7 999 000-00-09")
    // The shown number is copied as bare digits.
    assertEquals("79990000009", d.clipboard())
    assertTrue(d.toasts().toString(), "Номер скопирован" in d.toasts())
    // A non-admin sees no server address field.
    assertFalse(d.has("Адрес службы"))
  }

  @Test
  fun adminChangesTheServerAddress() {
    val d = cabinet(admin)
    // Only the admin sees the address field, filled with the current base URL.
    assertTrue(d.screen(), "<Адрес службы: ${server.baseUrl}>" in d.screen())
    val other = DoskaServer(0, "79990000001").apply { start() }
    try {
      d.type("Адрес службы", other.baseUrl)
      // The typed address is stored in Store at once.
      assertEquals(other.baseUrl, runBlocking { Store(app).baseUrl() })
      // The other server does not know this session: the next request answers 401 and the app signs out.
      d.tap("Поддержка")
      d.waitFor("Дальше")
    } finally {
      other.stop()
    }
  }

  @Test
  fun supportTicketIsWrittenOpenedAndAnswered() {
    val t = account("79990001008", "Зоя")
    val d = cabinet(t)
    d.tap("Поддержка")
    d.waitFor("Обращений пока нет.")
    d.tap("Написать в поддержку")
    d.tap("Предложение")
    d.type("Текст обращения", "Добавьте тёмную тему")
    d.tap("Отправить")
    d.waitFor("Ожидает ответа")
    val id = call(t) { get<SupportTicketList>("/support/tickets") }.tickets.single().id
    // The opened ticket's id is recorded in ActiveScreenTracker, the value the push service checks
    // to stay silent for that ticket; leaving the screen clears it.
    assertEquals(id, ActiveScreenTracker.openSupportTicketId)
    assertTrue(d.has("Добавьте тёмную тему") && d.has("Предложение"))
    d.type("Ваш ответ", "И крупный шрифт")
    d.tap("Отправить")
    d.waitFor("И крупный шрифт")

    // The admin replies while the ticket is open; after going back, the list shows Есть ответ.
    call(admin) { post<Unit>("/admin/support/$id/reply", TextBody("Сделаем")) }
    d.back()
    d.waitFor("Ваши обращения")
    assertNull(ActiveScreenTracker.openSupportTicketId)
    assertTrue(d.screen(), d.has("Есть ответ"))
    d.tap("Предложение")
    d.waitFor("Сделаем")
  }

  @Test
  fun statusDecidesTheBlocksAndRejectedReapplies() {
    val t = account("79990001009", "Игорь")
    decide(apply(t, "cat-home").id, false)
    val d = cabinet(t)
    assertTrue(d.has("Отклонён") && d.has("Заявку отклонили. Можно отправить ещё раз."))
    assertFalse(d.has("Уведомления"))
    // Rejected sends a new application, which puts it back in the queue.
    d.tap("Хочу выполнять заказы")
    // A rejected executor can apply again and returns to Ждёт допуска, where no category saving is
    // offered.
    d.waitFor("Ждёт допуска")
    assertFalse(d.has("Сохранить категории"))
  }

  @Test
  fun minorGetsNoMarketplaceUpload() {
    val t = account("79990001010", "Костя")
    apply(t, "cat-home", minor = true)
    val d = cabinet(t)
    assertTrue(d.has("Заявка ушла. Разработчик свяжется с вами и с родителем, чтобы подтвердить согласие."))
    d.tap("Маркетплейс")
    // A minor's application keeps Маркетплейс disabled and hides the upload button.
    d.waitFor("С отметкой «14–17 лет» эту категорию выбрать нельзя.")
    assertFalse(d.has("Выбрать фото паспорта"))
    d.tap("Хочу выполнять заказы")
    // Applying after tapping Маркетплейс is refused with the 18+ notice.
    d.waitFor("Маркетплейс доступен только с 18 лет")
  }

  @Test
  fun oneDocumentPhotoIsNotEnough() {
    val d = cabinet(account("79990001011", "Лена"))
    d.tap("Маркетплейс")
    d.tap("Выбрать фото паспорта")
    d.pick(photo("a.jpg"))
    // One photo leaves the submit button disabled; picking two again enables it, as the screen
    // text returned by pick shows.
    assertTrue(d.screen(), "[Отправить на проверку] (disabled)" in d.waitFor("Выбрано фото: 1"))
    d.tap("Выбрать фото паспорта")
    assertFalse("[Отправить на проверку] (disabled)" in d.pick(photo("a.jpg"), photo("b.jpg")))
  }
}
