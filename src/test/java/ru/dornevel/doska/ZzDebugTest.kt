package ru.dornevel.doska

import org.junit.Test
import ru.dornevel.doska.device.DeviceTest

class ZzDebugTest : DeviceTest() {
  @Test
  fun dbg() {
    val d = launch()
    d.waitFor("Дальше")
    d.shot("/tmp/dbg/auth.png")
    d.type("Телефон", "79991234567"); d.tap("Дальше"); d.waitFor("Я позвонил")
    d.shot("/tmp/dbg/call.png")
    d.type("Как к вам обращаться", "Анна"); d.type("Придумайте пароль", "secret1"); d.tap("Я позвонил"); d.waitFor("Новый заказ")
    d.shot("/tmp/dbg/home.png")
    d.tap("Лента"); d.shot("/tmp/dbg/feed.png")
    d.tap("Кабинет"); d.shot("/tmp/dbg/cab.png")
    println("DBG " + d.screen())
  }
}
