package ru.dornevel.doska.scratch

import org.junit.Test
import ru.dornevel.doska.device.DeviceTest
import ru.dornevel.doska.ui.AdminSeed
import ru.dornevel.doska.ui.signedIn

class OrdersScratchTest : DeviceTest() {
  @Test
  fun scratch() {
    val seed = AdminSeed(server.baseUrl)
    val c = seed.account("79990000201", "Вера")
    val d = signedIn(c)
    println("S1 " + d.tap("Новый заказ"))
    println("S2 " + d.tap("Надиктовать"))
    println("S3 " + d.deny())
    println("S4 " + d.tap("Надиктовать"))
    println("S5 " + d.allow())
    println("S6 " + d.say("завтра"))
  }
}
