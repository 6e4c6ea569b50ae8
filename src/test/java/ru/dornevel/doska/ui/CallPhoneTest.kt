package ru.dornevel.doska.ui

import org.junit.Assert.assertEquals
import org.junit.Test

/** The sign-in call step's number: shown with spaces, dialled from 8 (plain JUnit). */
class CallPhoneTest {
  @Test
  fun russianNumberIsDialledAndShownFromEight() {
    assertEquals("89991234567", dialCallPhone("+7 (999) 123-45-67"))
    assertEquals("8 999 123-45-67", formatCallPhone("79991234567"))
    assertEquals("8 999 123-45-67", formatCallPhone("89991234567"))
  }

  @Test
  fun otherNumbersKeepTheirDigitsOrText() {
    assertEquals("4930123456", dialCallPhone("+49 30 123456"))
    assertEquals("+49 30 123456", formatCallPhone("+49 30 123456"))
  }
}
