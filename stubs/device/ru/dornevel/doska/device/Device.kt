// Stand-in for the phone running the app (the device stand-in): starts MainActivity under
// Robolectric and plays the parts of Android around it, the screen and finger (Screen), the
// permission dialog, the photo picker, the microphone's speech service, the notification shade, the
// service starter, push delivery, the clipboard and toasts, while real time and the looper's clock
// pass together.
package ru.dornevel.doska.device

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers
import ru.dornevel.doska.MainActivity
import ru.dornevel.doska.data.Store
import ru.dornevel.doska.notify.DoskaFirebaseService

class Device(private val baseUrl: String?, private val push: Boolean) {
  private val app = RuntimeEnvironment.getApplication()
  private val system = Shadows.shadowOf(app)
  private var controller: ActivityController<MainActivity>? = null
  private var screenView: Screen? = null
  private val services = LinkedHashMap<String, ServiceController<out Service>>()
  private var startId = 0
  private val started = ArrayList<Intent>()
  private val events = ArrayList<String>()
  private var toastsSeen = 0

  /** What the app's first composition showed, before it settled (the splash). */
  var firstScreen = ""
    private set

  val activity: MainActivity? get() = controller?.get()?.takeUnless { it.isDestroyed }

  /** Starts the app from the launcher, with the backend address written into its settings first. */
  fun launch(): String {
    FirebaseMessaging.pushEnabled = push
    if (baseUrl != null) runBlocking { Store(app).setBaseUrl(baseUrl) }
    // The phone's speech service, so SpeechRecognizer.isRecognitionAvailable finds one.
    val speech = ComponentName("com.android.speech", "com.android.speech.RecognitionService")
    val packages = Shadows.shadowOf(app.packageManager)
    packages.addServiceIfNotPresent(speech)
    packages.addIntentFilterForService(speech, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    // The speaker: it decodes nothing, so every clip plays for a second.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
    return output()
  }

  private fun start(intent: Intent) {
    val c = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    controller = c
    screenView = Screen(c.get(), checkNotNull(c.get().content) { "MainActivity set no content" })
    firstScreen = screen.text()
    settle()
  }

  fun close() {
    screenView?.close()
    screenView = null
    activity?.let { controller?.pause()?.stop()?.destroy() }
    services.values.forEach { it.destroy() }
    services.clear()
    Screen.idle()
  }

  private val screen: Screen get() = screenView ?: throw IllegalStateException("the app is closed")

  // ---- time ----

  /**
   * Lets real time and the looper's clock run together until the screen text has been still for a while
   * with no IO work running; an animation holds it longer, an endless one (a spinner) only a little.
   */
  private fun settle(maxMs: Long = 20_000, quietMs: Long = 300, animationMs: Long = 2_000) {
    val begin = System.currentTimeMillis()
    var last = begin
    var text = ""
    var changed = begin
    while (true) {
      Thread.sleep(10)
      val now = System.currentTimeMillis()
      Screen.advance(now - last)
      last = now
      pump()
      val t = screenView?.text().orEmpty()
      if (t != text) { text = t; changed = now }
      val still = now - changed
      if (still >= quietMs && !ioBusy() && (still >= animationMs || screenView?.animating != true)) return
      if (now - begin > maxMs) return
    }
  }

  // The app's coroutines on Dispatchers.IO run on these threads; a parked one has nothing to do.
  private fun ioBusy() = Thread.getAllStackTraces().keys.any { it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE }

  private fun runFor(ms: Long, until: () -> Boolean = { false }) {
    val end = System.currentTimeMillis() + ms
    var last = System.currentTimeMillis()
    while (System.currentTimeMillis() < end && !until()) {
      Thread.sleep(20)
      val now = System.currentTimeMillis()
      Screen.advance(now - last)
      last = now
      pump()
    }
  }

  /** What Android does between the app's steps: run the looper, start and stop services, route intents. */
  private fun pump() {
    Screen.idle()
    while (true) {
      val intent = system.nextStartedService ?: break
      val name = intent.component!!.className
      @Suppress("UNCHECKED_CAST")
      val service = services.getOrPut(name) {
        events.add("[service started] ${name.substringAfterLast('.')}")
        Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
      }
      service.get().onStartCommand(intent, 0, ++startId)
    }
    while (true) {
      val intent = system.nextStoppedService ?: break
      stopService(intent.component!!.className)
    }
    services.filter { Shadows.shadowOf(it.value.get()).isStoppedBySelf }.keys.forEach(::stopService)
    while (true) {
      val intent = system.nextStartedActivity ?: break
      if (intent.component?.className == MainActivity::class.java.name) {
        val a = activity
        if (a != null && !a.isFinishing) controller!!.newIntent(intent) else start(intent)
      } else {
        started.add(intent)
        events.add("[activity] ${intent.action} ${intent.dataString.orEmpty()}".trim())
      }
    }
    val shown = system.shownToasts
    while (toastsSeen < shown.size) events.add("[toast] ${toastText(shown[toastsSeen++])}")
    val a = controller?.get()
    if (a != null && a.isFinishing && !a.isDestroyed) {
      screenView?.close()
      screenView = null
      controller!!.pause().stop().destroy()
      Screen.idle()
    }
  }

  private fun stopService(name: String) {
    val service = services.remove(name) ?: return
    service.destroy()
    events.add("[service stopped] ${name.substringAfterLast('.')}")
  }

  private fun toastText(toast: Toast): String = ReflectionHelpers.getField<String>(Shadow.extract(toast), "text").orEmpty()

  // ---- what the phone shows ----

  private fun pendingLines(): List<String> = activity?.activityResultRegistry?.pending.orEmpty().map { launch ->
    val i = launch.intent
    when (i.action) {
      ActivityResultContracts.RequestPermission.ACTION_REQUEST_PERMISSIONS ->
        "[permission asked] " + i.getStringArrayExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSIONS).orEmpty().joinToString()
      MediaStore.ACTION_PICK_IMAGES -> "[photo picker] up to " + i.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1)
      else -> "[waiting] ${i.action}"
    }
  }

  /** The screen's texts, then what happened since the last look (toasts, activities, services) and open system dialogs. */
  fun output(): String {
    val lines = ArrayList<String>()
    lines.add(screenView?.text() ?: "(app closed)")
    lines.addAll(events)
    events.clear()
    lines.addAll(pendingLines())
    return lines.joinToString("\n")
  }

  fun screen(): String {
    settle()
    return output()
  }

  fun has(text: String): Boolean = screenView?.has(text) == true

  private fun act(block: () -> Unit): String {
    block()
    settle()
    return output()
  }

  fun tap(text: String) = act { screen.tap(text) }

  fun hold(text: String, seconds: Double = 1.5) = act { screen.hold(text, (seconds * 1000).toLong()) }

  /** Puts a finger down on [text] and keeps it there (taps meanwhile use other fingers) until [release]. */
  fun press(text: String) = act { screen.press(text) }

  fun release() = act { screen.release() }

  fun type(label: String, value: String) = act { screen.type(label, value) }

  /** Back: dialogs and the app's back handlers first; with none, the activity finishes. */
  fun back() = act { if (!screen.back()) activity?.finish() }

  fun shot(file: String) = act { screen.shot(File(file)) }

  fun wait(seconds: Double) = act { runFor((seconds * 1000).toLong()) }

  fun waitFor(text: String, seconds: Double = 10.0): String {
    runFor((seconds * 1000).toLong()) { has(text) }
    if (!has(text)) throw AssertionError("\"$text\" not shown within $seconds s; the screen:\n${output()}")
    return act {}
  }

  // ---- the system's dialogs ----

  private fun answer(action: String, resultCode: Int, data: Intent) {
    val launch = activity?.activityResultRegistry?.pending?.firstOrNull { it.intent.action == action }
      ?: throw IllegalStateException("nothing asks for that now")
    launch.answer(resultCode, data)
  }

  private fun permissionAsked(): String =
    activity?.activityResultRegistry?.pending?.firstOrNull { it.intent.action == ActivityResultContracts.RequestPermission.ACTION_REQUEST_PERMISSIONS }
      ?.intent?.getStringArrayExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSIONS)?.first()
      ?: throw IllegalStateException("no permission is being asked")

  fun allow() = act {
    val permission = permissionAsked()
    system.grantPermissions(permission)
    answer(ActivityResultContracts.RequestPermission.ACTION_REQUEST_PERMISSIONS, Activity.RESULT_OK,
      Intent().putExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED)))
  }

  fun deny() = act {
    val permission = permissionAsked()
    system.denyPermissions(permission)
    answer(ActivityResultContracts.RequestPermission.ACTION_REQUEST_PERMISSIONS, Activity.RESULT_OK,
      Intent().putExtra(ActivityResultContracts.RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
  }

  /** Answers the open photo picker with copies of [files] in the phone's gallery; no files cancels it. */
  fun pick(vararg files: File) = act {
    if (files.isEmpty()) return@act answer(MediaStore.ACTION_PICK_IMAGES, Activity.RESULT_CANCELED, Intent())
    val gallery = File(app.cacheDir.parentFile, "gallery").apply { mkdirs() }
    val uris = files.map { f -> Uri.fromFile(f.copyTo(File(gallery, "${System.nanoTime()}-${f.name}"))) }
    val clip = ClipData.newRawUri("photos", uris.first())
    uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
    val max = activity?.activityResultRegistry?.pending?.firstOrNull { it.intent.action == MediaStore.ACTION_PICK_IMAGES }
      ?.intent?.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1) ?: 1
    check(uris.size <= max) { "the picker takes at most $max" }
    answer(MediaStore.ACTION_PICK_IMAGES, Activity.RESULT_OK, Intent().setData(uris.first()).apply { clipData = clip })
  }

  /** The speech service hears [text] and hands it to the app's listening recognizer. */
  fun say(text: String) = act {
    val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: throw IllegalStateException("nobody is listening")
    val shadow = Shadow.extract<ShadowSpeechRecognizer>(recognizer)
    check(!shadow.isDestroyed && shadow.lastRecognizerIntent != null) { "nobody is listening" }
    shadow.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
  }

  // ---- the notification shade, push, services, clipboard ----

  private val notificationManager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  fun notifications(): String {
    settle()
    return notificationManager.activeNotifications.mapIndexed { i, n ->
      val extras = n.notification.extras
      "${i + 1}. ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)} (${n.notification.channelId})"
    }.joinToString("\n").ifEmpty { "(no notifications)" }
  }

  /** Taps notification [n] (from 1) in the shade: its content intent fires, and an auto-cancel one goes away. */
  fun open(n: Int) = act {
    val sbn = notificationManager.activeNotifications[n - 1]
    sbn.notification.contentIntent.send()
    if (sbn.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notificationManager.cancel(sbn.tag, sbn.id)
  }

  /** Delivers a Firebase message with these data keys to the app's messaging service. */
  fun push(vararg kv: Pair<String, String>) = act {
    check(push) { "push is off on this phone" }
    val service = Robolectric.buildService(DoskaFirebaseService::class.java).create()
    service.get().onMessageReceived(RemoteMessage(mapOf(*kv)))
    service.destroy()
  }

  fun clipboard(): String =
    (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString().orEmpty()

  fun toasts(): List<String> = system.shownToasts.map(::toastText)

  fun startedActivities(): List<Intent> = started.toList()

  fun runningServices(): List<String> = services.keys.map { it.substringAfterLast('.') }

  // ---- sign-in helpers for tests, through the real screens ----

  fun signUp(phone: String, name: String, password: String): String {
    type("Телефон", phone)
    tap("Дальше")
    waitFor("Я позвонил")
    if (has("Как к вам обращаться")) type("Как к вам обращаться", name)
    type(if (has("Придумайте пароль")) "Придумайте пароль" else "Новый пароль", password)
    tap("Я позвонил")
    return waitGone("Я позвонил")
  }

  fun signIn(phone: String, password: String): String {
    type("Телефон", phone)
    tap("Дальше")
    waitFor("Войти")
    type("Пароль", password)
    tap("Войти")
    return waitGone("Войти")
  }

  private fun waitGone(text: String, seconds: Double = 10.0): String {
    runFor((seconds * 1000).toLong()) { !has(text) }
    if (has(text)) throw AssertionError("\"$text\" still shown after $seconds s; the screen:\n${output()}")
    return act {}
  }
}
