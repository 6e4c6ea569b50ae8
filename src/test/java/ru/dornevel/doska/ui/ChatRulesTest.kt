/*
 * Checks two chat message rules: canDeleteMessage, a private top-level function of OrderScreens.kt
 * reached by reflection on its compiled OrderScreensKt class, and openMessageActions, which puts
 * the long-pressed message into a MutableState when its actions dialog should open. Each message
 * from msg has id m1, kind text unless given, and a timestamp age milliseconds before now.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dornevel.doska.data.MessageDto

/** Issue 5's message rules: who may delete a message, and which messages open the actions dialog. */
class ChatRulesTest {
  /**
   * A getter, so the clock is read again on each use and each message's age counts from when msg
   * builds it.
   */
  private val now get() = System.currentTimeMillis()

  // OrderScreens.kt's private rule, reached as its compiled static method.
  private fun canDeleteMessage(me: String, m: MessageDto) = Class.forName("ru.dornevel.doska.ui.OrderScreensKt")
    .getDeclaredMethod("canDeleteMessage", String::class.java, MessageDto::class.java)
    .apply { isAccessible = true }.invoke(null, me, m) as Boolean

  private fun msg(sender: String, kind: String = "text", age: Long = 0, text: String = "Привет") =
    MessageDto("m1", sender, text, now - age, kind)

  @Test
  fun onlyOwnLiveMessagesWithinThreeMinutesCanBeDeleted() {
    // 170 000 ms is 2 min 50 s, inside three minutes; 185 000 ms below is 3 min 5 s and refused,
    // so the limit falls between them.
    assertTrue(canDeleteMessage("u1", msg("u1", age = 170_000)))
    assertTrue(canDeleteMessage("u1", msg("u1", "voice")))
    assertFalse(canDeleteMessage("u1", msg("u1", age = 185_000)))
    assertFalse(canDeleteMessage("u1", msg("u2")))
    assertFalse(canDeleteMessage("u1", msg("u1", "deleted")))
  }

  @Test
  fun actionsOpenForOwnMessagesAndOthersTextOnly() {
    // The state starts null, so a non-null value after the call means the dialog opened for that
    // message.
    fun opens(m: MessageDto) = mutableStateOf<MessageDto?>(null).also { openMessageActions("u1", it, m) }.value
    assertEquals("m1", opens(msg("u1", "voice"))?.id)
    assertEquals("m1", opens(msg("u1", "image"))?.id)
    assertEquals("m1", opens(msg("u2"))?.id)
    assertNull(opens(msg("u2", "voice")))
    assertNull(opens(msg("u2", "image")))
    assertNull(opens(msg("system")))
    assertNull(opens(msg("u1", "deleted")))
  }
}
