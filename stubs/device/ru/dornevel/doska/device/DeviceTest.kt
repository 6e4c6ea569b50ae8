// Test base of the device stand-in: each test gets the backend stand-in on a free port and phones
// (the app under Robolectric) pointed at it.
package ru.dornevel.doska.device

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.dornevel.doska.server.DoskaServer

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
abstract class DeviceTest {
  lateinit var server: DoskaServer
  private val devices = ArrayList<Device>()

  @Before
  fun startServer() {
    server = DoskaServer(0, "79990000001", "79990000009")
    server.start()
  }

  @After
  fun stopAll() {
    devices.forEach { it.close() }
    server.stop()
  }

  /** Starts MainActivity with the app's base_url set to [url] (the server); push on or off for this phone. */
  fun launch(push: Boolean = false, url: String = server.baseUrl): Device = Device(url, push).also {
    devices.add(it)
    it.launch()
  }
}
