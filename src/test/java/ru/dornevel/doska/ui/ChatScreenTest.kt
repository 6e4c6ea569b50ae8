/*
 * Drives the order chat end to end on a test device against a server seeded through AdminSeed: a
 * customer, an executor approved by the admin account, and an order the executor has responded to.
 * Each test first calls responded() for the response id, which names the chat in the
 * /responses/{id} routes. It then opens the chat on one side through signedIn and the order
 * screen, acts for the other side through the seed's API, and checks both the screen and the
 * stored chat.
 */
package ru.dornevel.doska.ui

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dornevel.doska.data.AuthResult
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.OrderDetail
import ru.dornevel.doska.data.TextBody
import ru.dornevel.doska.device.Device
import ru.dornevel.doska.device.DeviceTest
import ru.dornevel.doska.ui.AdminSeed.Companion.ADMIN

/** Issue 5: the chat between the customer and the executor of one order, on the phone stand-in. */
class ChatScreenTest : DeviceTest() {
  private val seed by lazy { AdminSeed(server.baseUrl) }
  private val admin by lazy { seed.account(ADMIN, "Админ") }
  private val customer by lazy { seed.account("79990000301", "Вера") }
  /**
   * Made through the admin account, so reading it first creates the admin as well.
   */
  private val executor by lazy { seed.executor("79990000302", "Пётр", admin) }

  /** The customer's order «Починить кран» with the executor's response; answers the response id. */
  private fun responded(): String = seed.id(executor, "/orders/${seed.order(customer)}/respond")

  /** [who]'s phone in the chat of that order, opened from the order screen. */
  private fun chat(who: AuthResult): Device = signedIn(who).apply {
    openOrder("Починить кран")
    // The customer reaches the chat by tapping the responder's name among the responses, the
    // executor through the chat button; the header then shows the other side's formatted phone
    // number.
    tap(if (who == customer) "Пётр" else "Открыть чат")
    waitFor(if (who == customer) "+7 999 000-03-02" else "+7 999 000-03-01")
  }

  /**
   * Reads the chat straight from the server, so checks see what was stored rather than what the
   * screen shows.
   */
  private fun chatOf(who: AuthResult, resp: String) = runBlocking { seed.api(who.token).get<ChatDto>("/responses/$resp") }

  private fun send(who: AuthResult, resp: String, text: String) = seed.post(who, "/responses/$resp/messages", TextBody(text))

  @Test
  fun chatShowsThePeerAndFollowsNewMessages() {
    val resp = responded()
    val d = chat(customer)
    assertTrue(d.has("Пётр"))
    send(executor, resp, "Могу завтра")
    // Sent through the API, the message is not on screen at once; the longer wait after this shows
    // the chat picks it up with no action on the device.
    assertFalse(d.has("Могу завтра"))
    d.waitFor("Могу завтра", 5.0)
  }

  @Test
  fun sentTextShowsOnBothSides() {
    val resp = responded()
    val d = chat(executor)
    d.type("Сообщение", "Буду в 10")
    d.tap("Отправить")
    d.waitFor("Буду в 10")
    assertTrue(d.screen().contains("<Сообщение: >"))
    assertTrue(chatOf(customer, resp).messages.any { it.text == "Буду в 10" && it.senderId == executor.user.id })
  }

  @Test
  fun photoGoesUpShowsOpensAndStopsAtThreePerOrder() {
    val resp = responded()
    val d = chat(customer)
    // The quota is three photos per order, shared by both sides: one picked here and two uploaded
    // by the executor through the API use it up. The picker offers one photo at a time.
    assertTrue(d.has("Фото в чате: осталось 3 из 3 на весь заказ"))
    assertTrue(d.tap("Фото").contains("[photo picker] up to 1"))
    d.pick(testPhoto())
    d.waitFor("Фото в чате: осталось 2 из 3 на весь заказ")
    assertEquals("image", chatOf(executor, resp).messages.last().kind)
    repeat(2) { runBlocking { seed.api(executor.token).uploadChatPhoto(resp, testPhoto()) } }
    d.waitFor("Лимит фото в чате исчерпан (3 на заказ)", 5.0)
    d.tap("Фото")
    d.waitFor("Фото крупно")
    d.tap("Закрыть")
    assertFalse(d.has("Фото крупно"))
  }

  @Test
  fun voiceAsksForTheMicRecordsWhileHeldPlaysAndRefusesShortOrCancelled() {
    val resp = responded()
    seed.voice(executor, resp, File.createTempFile("voice", ".m4a").apply { deleteOnExit(); writeBytes(ByteArray(400)) }, 2000)
    val d = chat(customer)
    assertTrue(d.screen().contains("[0:02 Слушать]"))
    // The first hold only asks for RECORD_AUDIO; after the grant a second hold records and sends,
    // and the server shows the customer as sender of a voice message.
    assertTrue(d.hold("Микрофон").contains("[permission asked] android.permission.RECORD_AUDIO"))
    d.allow()
    assertTrue(d.hold("Микрофон").contains("[0:01 Слушать]"))
    val voice = chatOf(executor, resp).messages.last()
    assertEquals("voice" to customer.user.id, voice.kind to voice.senderId)
    assertTrue(d.tap("0:01").contains("[0:01 Пауза]"))
    assertTrue(d.wait(1.5).contains("[0:01 Слушать]"))
    assertTrue(d.hold("Микрофон", 0.3).contains("Слишком короткая запись — удерживайте дольше"))
    // Pressing without release shows the send hint; Отмена then cancels, so the release sends
    // nothing, as the unchanged last message id confirms.
    assertTrue(d.press("Микрофон").contains("Отпустите, чтобы отправить"))
    d.tap("Отмена")
    assertFalse(d.release().contains("Отпустите, чтобы отправить"))
    assertEquals(voice.id, chatOf(executor, resp).messages.last().id)
  }

  @Test
  fun executorNamesAPriceAndTheCustomerAgrees() {
    val resp = responded()
    // A second executor responds too, so agreeing must make this response won and the rival's
    // lost.
    val rival = seed.executor("79990000303", "Иван", admin)
    val order = chatOf(customer, resp).orderId
    seed.id(rival, "/orders/$order/respond")
    var d = chat(executor)
    // Letters are dropped and long input is cut to six digits: 5a00 becomes 500 and 12345678
    // becomes 123456.
    d.type("От, ₽", "5a00")
    d.type("До, ₽", "12345678")
    assertTrue(d.screen().contains("<От, ₽: 500>\n<До, ₽: 123456>"))
    d.tap("Назвать цену")
    d.waitFor("Предложена цена: 500–123456 ₽")
    assertTrue(d.has("Цена: от 500 до 123456 ₽"))
    d.close()
    d = chat(customer)
    d.tap("Согласен")
    d.waitFor("Заказчик согласился. Заказ в работе.")
    assertFalse(d.has("Согласен"))
    val responses = runBlocking { seed.api(customer.token).get<OrderDetail>("/orders/$order") }.responses
    assertEquals(listOf("won", "lost"), responses.map { it.status })
  }

  @Test
  fun helpForFreeAndThePriceButtonNeedsAFromValue() {
    responded()
    val d = chat(executor)
    // The price button stays disabled until От has a value; До may stay empty.
    assertTrue(d.screen().contains("[Назвать цену] (disabled)"))
    d.type("От, ₽", "300")
    assertFalse(d.screen().contains("[Назвать цену] (disabled)"))
    d.tap("Помогу бесплатно")
    d.waitFor("Исполнитель поможет бесплатно")
    assertTrue(d.has("Цена: Бесплатно"))
  }

  @Test
  fun longPressCopiesAnyTextButDeletesOnlyOwnMessages() {
    val resp = responded()
    send(executor, resp, "Адрес верный?")
    val d = chat(customer)
    d.type("Сообщение", "Да, подъезд 2")
    d.tap("Отправить")
    d.waitFor("Да, подъезд 2")
    d.hold("Адрес верный?")
    // Another's message offers only Копировать; Удалить shows only for one's own, and a deleted
    // message opens no actions.
    assertTrue(d.has("Копировать") && !d.has("Удалить"))
    d.tap("Копировать")
    assertEquals("Адрес верный?", d.clipboard())
    assertTrue(d.toasts().contains("Скопировано"))
    d.hold("Да, подъезд 2")
    d.tap("Удалить")
    d.waitFor("Сообщение удалено")
    d.hold("Сообщение удалено")
    assertFalse(d.has("Копировать"))
  }
}
