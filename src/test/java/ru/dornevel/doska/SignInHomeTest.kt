/*
 * Drives MainActivity end to end through Device helpers against a running DoskaServer. Each test
 * first builds server-side state with a separate Api client: accounts, orders, executor
 * applications and admin decisions. It then launches the app, works its screens by their visible
 * texts, and checks both the screen and what Store has saved. Tests that change server state
 * mid-run relaunch the app so it reloads from the server.
 */
package ru.dornevel.doska

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.AuthResult
import ru.dornevel.doska.data.CreateOrderBody
import ru.dornevel.doska.data.DecideBody
import ru.dornevel.doska.data.FinishBody
import ru.dornevel.doska.data.IdDto
import ru.dornevel.doska.data.LoginBody
import ru.dornevel.doska.data.Me
import ru.dornevel.doska.data.StartBody
import ru.dornevel.doska.data.StartResult
import ru.dornevel.doska.data.Store
import ru.dornevel.doska.device.Device
import ru.dornevel.doska.device.DeviceTest
import ru.dornevel.doska.server.DoskaServer

/** Issue 3: boot, sign-in, the home tabs and logout, through MainActivity on the device stand-in. */
class SignInHomeTest : DeviceTest() {
  private val phone = "79991234567"
  /**
   * A getter, so each read makes a new Store over the application context and sees what the app
   * itself saved.
   */
  private val store get() = Store(RuntimeEnvironment.getApplication())

  // Another client of the same server: accounts, orders and admin decisions made outside the phone.
  private fun api(token: String? = null) = Api(server.baseUrl, token)

  /**
   * Registers a phone through start and then finish with the name Анна and returns the AuthResult,
   * whose token and user id the tests reuse.
   */
  private fun account(phone: String, password: String = "secret1"): AuthResult = runBlocking {
    api().post<StartResult>("/auth/start", StartBody(phone))
    api().post<AuthResult>("/auth/finish", FinishBody(phone, "", password, "Анна"))
  }

  private fun order(token: String, text: String, category: String = "cat-home") = runBlocking {
    api(token).post<IdDto>("/orders", CreateOrderBody(category, text, "ул. Садовая, 5"))
  }

  /**
   * Applies for the garden category, so after approval the garden order created in the feed test
   * shows up in this user's feed.
   */
  private fun apply(token: String) = runBlocking { api(token).post<Me>("/executor/apply", mapOf("categoryIds" to listOf("cat-garden"))) }

  private fun decide(admin: String, userId: String, approve: Boolean) = runBlocking {
    api(admin).post<Unit>("/admin/executors/$userId", DecideBody(approve))
  }

  /**
   * Closes the running app and starts a new one. It waits for the home screen's "Новый заказ", so
   * it only works while a token is saved.
   */
  private fun relaunch(d: Device): Device {
    d.close()
    return launch().also { it.waitFor("Новый заказ") }
  }

  @Test
  fun bootShowsSignInWithoutTokenAndHomeWithSavedToken() {
    val d = launch()
    d.waitFor("Дальше")
    assertTrue(d.has("ТутСвои") && d.has("Телефон"))
    d.signUp(phone, "Анна", "secret1")
    assertNotNull(runBlocking { store.token() })
    val again = relaunch(d)
    assertTrue(again.has("Мои заказы") && again.has("Лента") && again.has("Кабинет"))
    assertFalse(again.has("Дальше"))
  }

  @Test
  fun bootWithRejectedTokenClearsItAndShowsSignIn() {
    // A token the server rejects is removed at boot instead of being kept for later retries.
    runBlocking { store.setToken("stale-token") }
    launch().waitFor("Дальше")
    assertNull(runBlocking { store.token() })
  }

  @Test
  fun bootWithDeadServerKeepsTokenAndShowsError() {
    val token = account(phone).token
    runBlocking { store.setToken(token) }
    // The server is gone before launch, so boot cannot check the token: the token must survive and
    // both the home and Кабинет screens show the service error.
    server.stop()
    val d = launch()
    d.waitFor("Служба не отвечает")
    assertEquals(token, runBlocking { store.token() })
    d.tap("Кабинет")
    assertTrue(d.has("Служба не отвечает. Проверьте, что она запущена, а адрес верный."))
  }

  @Test
  fun bootWithWebPageAtTheAddressKeepsTokenAndShowsError() {
    // A web page answers every path with 200, as at a wrong address.
    val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Every path gets a 200 HTML answer, which Api cannot read as data, so boot must show
    // UNREADABLE_ANSWER and keep the saved token.
    page.createContext("/") { ex -> "<html>Вход</html>".toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
    page.start()
    try {
      runBlocking { store.setToken("some-token") }
      val d = launch(url = "http://127.0.0.1:${page.address.port}")
      d.waitFor(Api.UNREADABLE_ANSWER)
      assertEquals("some-token", runBlocking { store.token() })
    } finally {
      page.stop(0)
    }
  }

  @Test
  fun signUpByPhoneInTestMode() {
    val d = launch()
    d.waitFor("Дальше")
    // Three digits fail the 11-digit rule, and the error appears without leaving the phone step.
    d.type("Телефон", "123")
    d.tap("Дальше")
    assertTrue(d.has("Введите номер из 11 цифр, начиная с 7"))
    d.type("Телефон", phone)
    d.tap("Дальше")
    d.waitFor("Я позвонил")
    assertTrue(d.has("Тестовый режим, звонить не нужно."))
    d.type("Как к вам обращаться", "Анна")
    d.type("Придумайте пароль", "secret1")
    d.tap("Я позвонил")
    d.waitFor("Новый заказ")
    // Checks on the server, through /me with the saved token, that the name typed during sign-up
    // was stored.
    assertEquals("Анна", runBlocking { api(store.token()).get<Me>("/me") }.name)
  }

  @Test
  fun signInWithPasswordShowsServerMessageOnWrongOne() {
    account(phone)
    val d = launch()
    d.type("Телефон", phone)
    d.tap("Дальше")
    d.waitFor("Войти")
    d.type("Пароль", "wrong1")
    // A wrong password shows the server's own message and keeps the password step, so the right
    // one can be entered again on the same screen.
    d.tap("Войти")
    assertTrue(d.has("Неверный номер или пароль"))
    d.type("Пароль", "secret1")
    d.tap("Войти")
    d.waitFor("Новый заказ")
  }

  @Test
  fun forgotPasswordSetsNewOne() {
    account(phone)
    val d = launch()
    d.type("Телефон", phone)
    d.tap("Дальше")
    d.waitFor("Забыли пароль")
    d.tap("Забыли пароль")
    d.waitFor("Я позвонил")
    assertTrue(d.has("Тестовый режим, звонить не нужно.") && d.has("Новый пароль"))
    // The reset flow asks only for a new password, not for a name.
    assertFalse(d.has("Как к вам обращаться"))
    d.type("Новый пароль", "fresh22")
    d.tap("Я позвонил")
    d.waitFor("Новый заказ")
    // Logs in with the new password from outside the app; if the call throws, the test fails.
    runBlocking { api().post<AuthResult>("/auth/login", LoginBody(phone, "fresh22")) }
  }

  @Test
  fun mineListsReloadsOnReturnHidesOneAndAll() {
    val me = account(phone)
    order(me.token, "Повесить полку")
    order(me.token, "Собрать шкаф")
    val d = launch()
    d.signIn(phone, "secret1")
    d.waitFor("Собрать шкаф")
    assertTrue(d.has("Повесить полку"))
    // Created while the list is on screen; it appears only because opening an order and coming
    // back reloads the list.
    order(me.token, "Поменять смеситель")
    d.tap("Открыть")
    d.back()
    d.waitFor("Поменять смеситель")
    val three = listOf("Повесить полку", "Собрать шкаф", "Поменять смеситель")
    d.tap("Убрать из списка")
    // Hiding one order leaves exactly two of the three titles visible.
    assertEquals(2, three.count { d.has(it) })
    d.tap("Убрать все из списка")
    assertTrue(d.has("Убрать все заказы из списка?"))
    d.tap("Убрать")
    d.waitFor("Пока пусто. Создайте заказ или откликнитесь в ленте.")
    assertEquals(0, three.count { d.has(it) })
  }

  @Test
  fun feedShowsAccessNoticesAndSkips() {
    val admin = account("79990000001").token
    order(account("79997654321").token, "Вскопать грядки", "cat-garden")
    val me = account(phone)
    var d = launch()
    d.signIn(phone, "secret1")
    d.tap("Лента")
    // Shows the notice for a user who has never applied to be an executor.
    assertTrue(d.has("Чтобы брать заказы, откройте кабинет и отправьте заявку исполнителя."))
    apply(me.token)
    d = relaunch(d)
    d.tap("Лента")
    assertTrue(d.has("Заявка на рассмотрении. Разработчик позвонит и подтвердит, что это вы."))
    // Rejection changes the notice to one that invites a new application.
    decide(admin, me.user.id, false)
    d = relaunch(d)
    d.tap("Лента")
    assertTrue(d.has("Заявку отклонили. Можно отправить новую из кабинета."))
    // A new application followed by approval finally shows the garden order in the feed.
    apply(me.token)
    decide(admin, me.user.id, true)
    d = relaunch(d)
    d.tap("Лента")
    d.waitFor("Вскопать грядки")
    assertTrue(d.has("Не подходит — нажмите «Не интересно»: заказ пропадёт только у вас и больше не вернётся в ленту."))
    // Skipping the only order leaves the empty-feed text and removes the order for this user.
    d.tap("Не интересно")
    d.waitFor("Пока нет открытых заказов рядом.")
    assertFalse(d.has("Вскопать грядки"))
  }

  @Test
  fun unauthorizedAnswerDuringSessionSignsOut() {
    order(account(phone).token, "Повесить полку")
    val d = launch()
    d.signIn(phone, "secret1")
    d.waitFor("Повесить полку")
    // The server restarts and forgets every session.
    val port = server.port
    // A new server on the same port has no record of the app's session, so the next request is
    // refused and the app must sign out and clear the token.
    server.stop()
    server = DoskaServer(port, "79990000001", "79990000009").also { it.start() }
    d.tap("Убрать из списка")
    d.waitFor("Дальше")
    assertNull(runBlocking { store.token() })
  }

  @Test
  fun logoutReturnsToSignInAndClearsSession() {
    // Launched with push enabled; the one-second wait lets the push token be saved before logout
    // checks that it and the registered flag are cleared.
    val d = launch(push = true)
    d.signUp(phone, "Анна", "secret1")
    d.wait(1.0)
    assertNotNull(runBlocking { store.fcmToken() })
    d.tap("Кабинет")
    d.tap("Выйти")
    d.waitFor("Дальше")
    runBlocking {
      assertNull(store.token())
      assertNull(store.fcmToken())
      assertFalse(store.fcmRegistered())
    }
  }
}
