/*
 * Exercises the order screens on a test device: publishing an order with category, address,
 * pensioner flag and photos, dictating its description, the photo viewer, responding and passing,
 * the customer's responses and cancelling, the done, confirm and review cycle, giving up, and
 * server refusals. Orders and their states are set up through AdminSeed's API, then checked on
 * screen and by reading the server back. The helpers at the end (signedIn, openOrder, testPhoto)
 * also serve ChatScreenTest.
 */
package ru.dornevel.doska.ui

import android.content.ComponentName
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import ru.dornevel.doska.data.AuthResult
import ru.dornevel.doska.data.Feed
import ru.dornevel.doska.data.OrderCard
import ru.dornevel.doska.data.OrderDetail
import ru.dornevel.doska.data.PriceBody
import ru.dornevel.doska.data.Store
import ru.dornevel.doska.device.Device
import ru.dornevel.doska.device.DeviceTest
import ru.dornevel.doska.ui.AdminSeed.Companion.ADMIN

/** Issue 4: new order, dictation, the order screen, responding and the order's life cycle, on the phone stand-in. */
class OrderScreensTest : DeviceTest() {
  private val seed by lazy { AdminSeed(server.baseUrl) }
  private val customer by lazy { seed.account("79990000201", "Вера") }
  private val executor by lazy { seed.executor("79990000202", "Пётр", seed.account(ADMIN, "Админ")) }

  /**
   * Reads the order straight from the server, bypassing the screen.
   */
  private fun detail(who: AuthResult, id: String) = runBlocking { seed.api(who.token).get<OrderDetail>("/orders/$id") }

  @Test
  fun newOrderPublishesCategoryTextAddressPensionerAndPhotos() {
    val d = signedIn(customer)
    d.tap("Новый заказ")
    d.waitFor("Сад и двор")
    d.tap("Примеры")
    assertTrue(d.has("• Забрать заказ с пункта выдачи"))
    d.tap("Сад и двор")
    // A category alone is refused: publishing without a description shows the validation message.
    d.tap("Опубликовать")
    d.waitFor("Опишите заказ и выберите категорию")
    d.type("Что нужно сделать", "Покосить траву")
    d.type("Улица или район", "ул. Лесная, 3")
    d.tap("Я пенсионер")
    // New orders take up to three photos; with two picked, the button shows 2 of 3.
    assertTrue(d.tap("Добавить фото").contains("[photo picker] up to 3"))
    d.pick(testPhoto(), testPhoto())
    assertTrue(d.has("Изменить фото (2/3)"))
    d.tap("Опубликовать")
    d.waitFor("Покосить траву")
    assertTrue(d.has("Мои заказы") && !d.has("Опубликовать"))
    // single() also fails unless exactly one order exists; the flag and photo count are compared
    // as text.
    val o = runBlocking { seed.api(customer.token).get<List<OrderCard>>("/orders/mine") }.single()
    assertEquals(listOf("Сад и двор", "ул. Лесная, 3", "true", "2"),
      listOf(o.categoryTitle, o.address, "${o.pensioner}", "${o.photoIds.size}"))
  }

  @Test
  fun dictationAsksForTheMicAndAppendsWhatWasSaid() {
    val d = signedIn(customer)
    d.tap("Новый заказ")
    d.type("Что нужно сделать", "Нужен мастер")
    // The first tap asks for RECORD_AUDIO; after a denial a hint is shown and the next tap asks
    // again. What is heard is appended to the typed text after a space.
    assertTrue(d.tap("Надиктовать").contains("[permission asked] android.permission.RECORD_AUDIO"))
    d.deny()
    d.waitFor("Чтобы диктовать описание, разрешите доступ к микрофону")
    d.tap("Надиктовать")
    d.allow()
    d.waitFor("Слушаю…")
    d.say("завтра утром")
    d.waitFor("Нужен мастер завтра утром")
    assertTrue(d.has("Надиктовать"))
  }

  @Test
  fun dictationOnAPhoneWithoutSpeechServiceSaysSo() {
    val d = signedIn(customer)
    // Removing the recognition service from Robolectric's package manager leaves no recognizer, so
    // after the mic grant the app reports it and does not start listening.
    val speech = ComponentName("com.android.speech", "com.android.speech.RecognitionService")
    Shadows.shadowOf(RuntimeEnvironment.getApplication().packageManager).removeService(speech)
    d.tap("Новый заказ")
    d.tap("Надиктовать")
    d.allow()
    d.waitFor("Распознавание речи недоступно на этом устройстве")
    assertFalse(d.has("Слушаю…"))
  }

  @Test
  fun orderScreenShowsTheOrderAndPhotosOpenInTheViewer() {
    val id = seed.order(customer, "Собрать шкаф")
    runBlocking { seed.api(customer.token).uploadOrderPhotos(id, listOf(testPhoto(), testPhoto())) }
    val d = signedIn(customer)
    d.openOrder("Собрать шкаф")
    d.waitFor("Нажмите на фото, чтобы открыть крупно. Щипок — увеличить.")
    assertTrue(d.has("Открыт") && d.has("Фото 2") && d.has("ул. Садовая, 1"))
    d.tap("Фото")
    // The viewer opens at 2 / 2; ‹ steps back to 1 / 2, where ‹ is no longer offered.
    d.waitFor("2 / 2")
    d.tap("‹")
    assertTrue(d.has("1 / 2") && d.has("Фото крупно") && !d.has("‹"))
    d.tap("Закрыть")
    assertFalse(d.has("1 / 2"))
  }

  @Test
  fun executorRespondsIntoTheChatAndPassesOnAnotherOrder() {
    seed.order(customer, "Повесить полку")
    val other = seed.order(customer, "Поменять смеситель")
    val d = signedIn(executor)
    d.tap("Лента")
    d.openOrder("Повесить полку")
    // Responding opens the chat with the customer; back on the order, Открыть чат replaces the
    // respond button.
    d.tap("Откликнуться")
    d.waitFor("Вера")
    d.back()
    d.waitFor("Открыть чат")
    assertFalse(d.has("Откликнуться"))
    d.back()
    d.tap("Лента")
    d.openOrder("Поменять смеситель")
    // Passing removes the order from this executor's feed, on screen and in the server's /feed.
    d.tap("Не интересно — убрать из ленты")
    d.waitFor("Мои заказы")
    d.tap("Лента")
    assertFalse(d.has("Поменять смеситель"))
    assertTrue(runBlocking { seed.api(executor.token).get<Feed>("/feed") }.orders.none { it.id == other })
  }

  @Test
  fun customerSeesResponsesOpensOneAndCancelsTheOrder() {
    val id = seed.order(customer, "Вынести старую мебель")
    val resp = seed.id(executor, "/orders/$id/respond")
    // A price set through the API shows on the response card with its pending status.
    seed.post(executor, "/responses/$resp/price", PriceBody(price = 700))
    val d = signedIn(customer)
    d.openOrder("Вынести старую мебель")
    d.waitFor("Отклики")
    assertTrue(d.has("700 ₽") && d.has("Ждёт решения"))
    d.tap("Пётр")
    d.waitFor("Согласен")
    d.back()
    d.tap("Отменить заказ")
    d.waitFor("Отменён")
    assertFalse(d.has("Отменить заказ"))
    assertEquals("cancelled", detail(customer, id).status)
  }

  @Test
  fun lifeCycleDoneConfirmAndBothReviews() {
    val id = seed.order(customer, "Собрать стол")
    // Hands the order to the executor, so the screens open in the taken state.
    seed.taken(customer, executor, id)
    var d = signedIn(executor)
    d.openOrder("Собрать стол")
    d.waitFor("Работа сделана")
    d.tap("Работа сделана")
    d.waitFor("Ждёт подтверждения")
    d.close()
    d = signedIn(customer)
    d.openOrder("Собрать стол")
    d.waitFor("Исполнитель отметил, что работа сделана.")
    d.tap("Подтвердить")
    d.waitFor("Оцените исполнителя")
    d.tap("4 из 5")
    d.type("Отзыв, по желанию", "Быстро и аккуратно")
    d.tap("Отправить оценку")
    d.waitFor("Ваша оценка исполнителю: 4")
    d.close()
    d = signedIn(executor)
    d.openOrder("Собрать стол")
    d.waitFor("Оценка от заказчика: 4")
    assertTrue(d.has("Быстро и аккуратно") && d.has("Оцените заказчика"))
    // Sent without choosing stars, the executor's rating comes out as 5, so five is preselected.
    d.tap("Отправить оценку")
    d.waitFor("Ваша оценка заказчику: 5")
    assertFalse(d.has("Отправить оценку"))
  }

  @Test
  fun assigneeGivesUpAndTheOrderOpensAgain() {
    val id = seed.order(customer, "Поднять диван")
    seed.taken(customer, executor, id)
    val d = signedIn(executor)
    d.openOrder("Поднять диван")
    d.waitFor("Отказаться")
    // The assignee sees none of the customer's actions and cannot respond again.
    assertFalse(d.has("Отменить заказ") || d.has("Подтвердить") || d.has("Откликнуться"))
    d.tap("Отказаться")
    d.waitFor("Открыт")
    assertFalse(d.has("Работа сделана") || d.has("Отказаться") || d.has("Откликнуться"))
    assertTrue(d.has("Открыть чат"))
  }

  @Test
  fun refusedActionsShowTheServersError() {
    val id = seed.order(customer, "Убрать снег")
    val d = signedIn(customer)
    d.openOrder("Убрать снег")
    assertFalse(d.has("Работа сделана") || d.has("Подтвердить") || d.has("Откликнуться") || d.has("Отклики"))
    // The order is taken while the screen still shows it open, so the cancel button is there but
    // the server refuses and its message is shown; the API cancel below does the same to the
    // executor's response.
    seed.taken(customer, executor, id)
    d.tap("Отменить заказ")
    d.waitFor("Отменить можно только заказ, который ещё ждёт исполнителя")
    d.close()
    val other = seed.order(customer, "Купить продукты")
    val e = signedIn(executor)
    e.tap("Лента")
    e.openOrder("Купить продукты")
    seed.post(customer, "/orders/$other/cancel")
    e.tap("Откликнуться")
    e.waitFor("Откликнуться на этот заказ нельзя")
  }
}

/** A phone signed in as [who] (its saved token), on the home screen, notifications allowed. */
internal fun DeviceTest.signedIn(who: AuthResult): Device {
  // Saving the token before launch makes the app start signed in.
  runBlocking { Store(RuntimeEnvironment.getApplication()).setToken(who.token) }
  return launch().also {
    // waitFor returns the screen text; on first launch it may carry the notification permission
    // request, which is granted here.
    if (it.waitFor("Новый заказ").contains("POST_NOTIFICATIONS")) it.allow()
  }
}

/** Opens the order whose card shows [text]. */
internal fun Device.openOrder(text: String) = tap(text).also { waitFor("Назад") }

/**
 * A blank 64×48 RGB PNG in a temp file removed when the JVM exits.
 */
internal fun testPhoto(): File = File.createTempFile("photo", ".png").apply {
  deleteOnExit()
  ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", this)
}
