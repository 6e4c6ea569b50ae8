// The device stand-in's command line: a phone running the app, driven by typed commands, one a line
// on standard input, printing the screen after each. Robolectric runs only inside its test runner,
// so main runs DeviceRepl through JUnit.
package ru.dornevel.doska.device

import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.dornevel.doska.server.DoskaServer

object DeviceMain {
  private const val USAGE = "options: [--server URL] [--push on|off] [--with-server PORT ADMINPHONE [PAYMENTPHONE]]"

  @JvmStatic
  fun main(args: Array<String>) {
    var i = 0
    while (i < args.size) {
      when (args[i]) {
        "--server" -> System.setProperty("device.server", args[++i])
        "--push" -> System.setProperty("device.push", args[++i])
        "--with-server" -> {
          val parts = mutableListOf(args[++i], args[++i])
          if (i + 1 < args.size && !args[i + 1].startsWith("--")) parts.add(args[++i])
          System.setProperty("device.withServer", parts.joinToString(" "))
        }
        else -> { System.err.println(USAGE); exitProcess(2) }
      }
      i++
    }
    val result = JUnitCore().run(DeviceRepl::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DeviceRepl {
  @Test
  fun repl() {
    val server = System.getProperty("device.withServer")?.split(" ")?.let {
      DoskaServer(it[0].toInt(), it[1], it.getOrElse(2) { "" }).apply { start() }
    }
    val url = System.getProperty("device.server") ?: server?.baseUrl
    val device = Device(url, System.getProperty("device.push") == "on")
    try {
      val settled = device.launch()
      println(device.firstScreen)
      println("---")
      println(settled)
      println("---")
      val input = System.`in`.bufferedReader()
      while (true) {
        val line = input.readLine()?.trim() ?: break
        if (line.isEmpty()) continue
        if (line == "quit") break
        val out = try {
          run(device, line)
        } catch (e: Exception) {
          "error: ${e.message ?: e}\n" + device.output()
        } catch (e: AssertionError) {
          "error: ${e.message}"
        }
        println(out)
        println("---")
      }
    } finally {
      device.close()
      server?.stop()
    }
  }

  private fun run(d: Device, line: String): String {
    val command = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    return when (command) {
      "screen" -> d.screen()
      "tap" -> d.tap(rest)
      "hold" -> rest.substringAfterLast(' ', "").toDoubleOrNull()?.let { d.hold(rest.substringBeforeLast(' ').trim(), it) } ?: d.hold(rest)
      "press" -> d.press(rest)
      "release" -> d.release()
      "type" -> d.type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
      "back" -> d.back()
      "shot" -> d.shot(rest)
      "pick" -> d.pick(*rest.split(' ').filter { it.isNotEmpty() }.map(::File).toTypedArray())
      "allow" -> d.allow()
      "deny" -> d.deny()
      "say" -> d.say(rest)
      "wait" -> d.wait(rest.toDouble())
      "notifications" -> d.notifications()
      "open" -> d.open(rest.toInt())
      "push" -> d.push(*Regex("""(\S+?)=(.*?)(?=\s+\S+?=|$)""").findAll(rest).map { it.groupValues[1] to it.groupValues[2] }.toList().toTypedArray())
      "clipboard" -> d.clipboard()
      else -> "commands: screen, tap TEXT, hold TEXT [SECONDS], press TEXT, release, type LABEL = VALUE, back, shot FILE.png, " +
        "pick FILE…, allow, deny, say TEXT, wait SECONDS, notifications, open N, push KEY=VALUE…, clipboard, quit"
    }
  }
}
