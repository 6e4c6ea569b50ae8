/*
 * Checks Store.migrateBaseUrl as a plain function: a missing or blank address, "/", and the listed
 * addresses on port 8080 (with or without scheme, slash or spaces) all give the default address.
 * Any other address is trimmed and loses its trailing slash.
 */
package ru.dornevel.doska

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.dornevel.doska.data.Store

/** The saved server address as boot reads it (plain JUnit: no Android needed). */
class StoreRulesTest {
  private val default = Store.DEFAULT_BASE_URL

  @Test
  fun missingOrBlankAddressGivesDefault() {
    assertEquals(default, Store.migrateBaseUrl(null))
    assertEquals(default, Store.migrateBaseUrl("   "))
    assertEquals(default, Store.migrateBaseUrl("/"))
  }

  @Test
  fun legacyRawAddressesGiveDefaultEvenWithSlashOrSpaces() {
    assertEquals(default, Store.migrateBaseUrl("http://203.0.113.10:8080"))
    assertEquals(default, Store.migrateBaseUrl(" https://203.0.113.10:8080/ "))
    assertEquals(default, Store.migrateBaseUrl("203.0.113.10:8080"))
  }

  @Test
  fun customAddressIsKeptWithoutTrailingSlash() {
    assertEquals("https://doska.example.org", Store.migrateBaseUrl(" https://doska.example.org/ "))
    // Same host as the legacy cases but on port 9000, so it is kept as typed.
    assertEquals("http://203.0.113.10:9000", Store.migrateBaseUrl("http://203.0.113.10:9000"))
  }
}
