package ru.dornevel.doska.scratch

import java.io.File
import org.junit.Test
import ru.dornevel.doska.device.DeviceTest
import ru.dornevel.doska.ui.AdminSeed
import ru.dornevel.doska.ui.openOrder
import ru.dornevel.doska.ui.signedIn

class OrdersScratchTest : DeviceTest() {
  @Test
  fun scratch() {
    val seed = AdminSeed(server.baseUrl)
    val c = seed.account("79990000301", "Вера")
    val e = seed.executor("79990000302", "Пётр", seed.account(AdminSeed.ADMIN, "A"))
    val resp = seed.id(e, "/orders/${seed.order(c)}/respond")
    seed.voice(e, resp, File.createTempFile("voice", ".m4a").apply { writeBytes(ByteArray(400)) }, 2000)
    val d = signedIn(c)
    d.openOrder("Починить кран")
    d.tap("Пётр")
    println("S1 " + d.waitFor("+7 999 000-03-02"))
    println("S2 " + d.hold("Микрофон"))
    println("S3 " + d.allow())
    println("S4 " + d.hold("Микрофон"))
    println("S5 " + kotlinx.coroutines.runBlocking { seed.api(c.token).get<ru.dornevel.doska.data.ChatDto>("/responses/$resp") }.messages.map { it.durationMs })
    println("S6 " + d.hold("Микрофон"))
    println("S7 " + kotlinx.coroutines.runBlocking { seed.api(c.token).get<ru.dornevel.doska.data.ChatDto>("/responses/$resp") }.messages.map { it.durationMs })
  }
}
