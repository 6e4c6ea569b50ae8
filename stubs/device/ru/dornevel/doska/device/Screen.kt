// Stand-in for the phone's screen and touch (part of the device stand-in): shows an activity's
// composable content in an offscreen Compose desktop scene driven by the Android main looper, reads
// what it shows through the semantics tree, and taps, holds, presses, types and goes back like a finger.
package ru.dornevel.doska.device

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.backhandler.BackGestureDispatcher
import androidx.compose.ui.backhandler.LocalBackGestureDispatcher
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeScenePointer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.toSize
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.PictureRecorder
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.robolectric.Shadows

@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class Screen(activity: ComponentActivity, content: @Composable () -> Unit) {
  private val handler = Handler(Looper.getMainLooper())
  private val owners = LinkedHashSet<SemanticsOwner>()
  private val back = Back()
  private val framePosted = AtomicBoolean(false)
  private var frameMs = -1L
  private var framesInMs = 0
  private var nextPointer = 0L
  private var closed = false

  private val platform = object : PlatformContext by PlatformContext.Empty {
    override val windowInfo = object : WindowInfo {
      override val isWindowFocused = true
      override val containerSize = IntSize(WIDTH, HEIGHT)
    }
    override val inputModeManager = object : InputModeManager {
      override val inputMode = InputMode.Touch
      override fun requestInputMode(inputMode: InputMode) = inputMode == InputMode.Touch
    }
    override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
      override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { owners.add(semanticsOwner) }
      override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { owners.remove(semanticsOwner) }
      override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}
      override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
    }
  }

  init {
    sendApplyNotificationsOnMainLooper()
  }

  private val scene = CanvasLayersComposeScene(Density(DENSITY), LayoutDirection.Ltr, IntSize(WIDTH, HEIGHT), Dispatchers.Main, platform, ::requestFrame)

  init {
    scene.setContent {
      CompositionLocalProvider(
        LocalContext provides activity,
        LocalLifecycleOwner provides activity,
        LocalViewModelStoreOwner provides activity,
        LocalBackGestureDispatcher provides back,
        content = content,
      )
    }
    requestFrame()
  }

  /** Whether a frame is still wanted, as while something animates. */
  val animating: Boolean get() = framePosted.get() || scene.hasInvalidations()

  fun close() {
    closed = true
    scene.close()
  }

  // A frame is posted on invalidation; at most three run per millisecond of the looper's clock, so
  // an animation waits for the clock instead of keeping the looper busy.
  private fun requestFrame() {
    if (framePosted.compareAndSet(false, true)) handler.post { frame() }
  }

  private fun frame() {
    val now = SystemClock.uptimeMillis()
    if (now == frameMs && framesInMs >= 3) {
      handler.postAtTime({ frame() }, now + 1)
      return
    }
    if (now != frameMs) { frameMs = now; framesInMs = 0 }
    framesInMs++
    framePosted.set(false)
    if (closed) return
    val recorder = PictureRecorder()
    render(recorder.beginRecording(Rect.makeWH(WIDTH.toFloat(), HEIGHT.toFloat())))
    recorder.finishRecordingAsPicture().close()
    recorder.close()
    if (scene.hasInvalidations()) requestFrame()
  }

  private fun render(canvas: org.jetbrains.skia.Canvas) =
    scene.render(canvas.asComposeCanvas(), SystemClock.uptimeMillis() * 1_000_000)

  fun shot(file: File) {
    val surface = Surface.makeRasterN32Premul(WIDTH, HEIGHT)
    surface.canvas.clear(-1)
    render(surface.canvas)
    file.absoluteFile.parentFile?.mkdirs()
    file.writeBytes(surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    surface.close()
  }

  // ---- reading the screen ----

  /** Every node, read as a person would: the window first, then dialogs and menus above it. */
  private fun nodes(): List<SemanticsNode> {
    val out = ArrayList<SemanticsNode>()
    fun visit(node: SemanticsNode) {
      out.add(node)
      readingOrder(node.children).forEach(::visit)
    }
    owners.toList().forEach { visit(it.rootSemanticsNode) }
    return out
  }

  private val SemanticsNode.box get() = androidx.compose.ui.geometry.Rect(positionInWindow, size.toSize())

  // Siblings top to bottom; those whose middles fall in one row's height, left to right.
  private fun readingOrder(nodes: List<SemanticsNode>): List<SemanticsNode> {
    val rows = ArrayList<MutableList<SemanticsNode>>()
    for (node in nodes.sortedBy { it.box.top }) {
      val row = rows.lastOrNull()
      if (row != null && node.box.center.y in row[0].box.top..row[0].box.bottom) row.add(node) else rows.add(mutableListOf(node))
    }
    return rows.flatMap { row -> row.sortedBy { it.box.left } }
  }

  private val SemanticsNode.texts: List<String>
    get() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
      config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

  private val SemanticsNode.editable: Boolean get() = config.getOrNull(SemanticsActions.SetText) != null

  private fun line(node: SemanticsNode): String? {
    val c = node.config
    val text = node.texts.filter { it.isNotBlank() }.joinToString(" ")
    if (node.editable) return "<$text: ${c.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()}>"
    val toggle = when (c.getOrNull(SemanticsProperties.ToggleableState)) {
      ToggleableState.On -> "[x] "
      ToggleableState.Off -> "[ ] "
      ToggleableState.Indeterminate -> "[-] "
      null -> ""
    }
    val clickable = c.getOrNull(SemanticsActions.OnClick) != null
    val state = (if (SemanticsProperties.Disabled in c) " (disabled)" else "") +
      (if (c.getOrNull(SemanticsProperties.Selected) == true) " (selected)" else "")
    if (text.isEmpty()) {
      if (SemanticsProperties.ProgressBarRangeInfo in c) return "(progress)"
      return if (toggle.isNotEmpty()) "$toggle$state".trim() else null
    }
    return if (clickable || toggle.isNotEmpty()) "$toggle[$text]$state" else text + state
  }

  /** The screen's texts, one node a line: [clickable], <field: value>, [x]/[ ] toggles. */
  fun text(): String = nodes().mapNotNull(::line).joinToString("\n")

  fun has(text: String): Boolean = find(text, editableOnly = false) != null

  private fun find(text: String, editableOnly: Boolean): SemanticsNode? {
    val all = nodes().filter { !editableOnly || it.editable }.reversed()
    val exact = all.filter { n -> text == n.texts.joinToString(" ") || n.texts.any { it == text } ||
      n.config.getOrNull(SemanticsProperties.EditableText)?.text == text }
    return exact.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } ?: exact.firstOrNull()
      ?: all.firstOrNull { n -> n.texts.any { it.contains(text) } }
  }

  /** Finds [text], scrolling lists towards it when it is not yet composed, and shows it whole. */
  private fun reach(text: String, editableOnly: Boolean = false): SemanticsNode {
    var node = find(text, editableOnly) ?: searchByScrolling(text, editableOnly)
      ?: throw IllegalStateException("not on screen: $text")
    repeat(5) {
      val scroller = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: return node
      val box = scroller.boundsInWindow
      // Unclipped, as a node scrolled out of sight has empty bounds.
      val b = node.box
      val dy = when {
        b.top < box.top -> b.top - box.top
        b.bottom > box.bottom -> minOf(b.bottom - box.bottom, b.top - box.top)
        else -> return node
      }
      scroller.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
      advance(SCROLL_MS)
      node = find(text, editableOnly) ?: return node
    }
    return node
  }

  private fun searchByScrolling(text: String, editableOnly: Boolean): SemanticsNode? {
    for (direction in listOf(1f, -1f)) {
      for (step in 0 until 40) {
        var moved = false
        for (s in nodes().filter { SemanticsActions.ScrollBy in it.config && SemanticsProperties.VerticalScrollAxisRange in it.config }) {
          val range = s.config[SemanticsProperties.VerticalScrollAxisRange]
          if (if (direction > 0) range.value() < range.maxValue() else range.value() > 0f) {
            s.config[SemanticsActions.ScrollBy].action?.invoke(0f, direction * s.boundsInWindow.height * 0.7f)
            moved = true
          }
        }
        if (!moved) break
        advance(SCROLL_MS)
        find(text, editableOnly)?.let { return it }
      }
    }
    return null
  }

  // ---- touching it ----

  fun tap(text: String) = press(reach(text), 60)

  // Past the long-press timeout, and long enough for a voice message the app keeps (1 s at least).
  fun hold(text: String, ms: Long = 1500) = press(reach(text), ms)

  // A finger kept down by press(text) until release(); taps meanwhile use fingers of their own.
  private var down: Pair<PointerId, Offset>? = null

  fun press(text: String) {
    check(down == null) { "a finger is already down" }
    val at = reach(text).boundsInWindow.center
    val id = PointerId(nextPointer++)
    pointer(PointerEventType.Press, id, at, true)
    down = id to at
    idle()
  }

  fun release() {
    val (id, at) = down ?: throw IllegalStateException("no finger is down")
    down = null
    pointer(PointerEventType.Release, id, at, false)
    idle()
  }

  private fun press(node: SemanticsNode, holdMs: Long) {
    val at = node.boundsInWindow.center
    val id = PointerId(nextPointer++)
    pointer(PointerEventType.Press, id, at, true)
    advance(holdMs)
    pointer(PointerEventType.Release, id, at, false)
    idle()
  }

  private fun pointer(type: PointerEventType, id: PointerId, at: Offset, pressed: Boolean) {
    val kept = down?.takeIf { it.first != id }?.let { ComposeScenePointer(it.first, it.second, true, PointerType.Touch) }
    scene.sendPointerEvent(type, listOfNotNull(ComposeScenePointer(id, at, pressed, PointerType.Touch), kept), timeMillis = SystemClock.uptimeMillis())
  }

  fun type(label: String, value: String) {
    val node = reach(label, editableOnly = true)
    check(node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value)) == true) { "field does not take text: $label" }
    idle()
  }

  /** Back: an open dialog or menu takes it first (the desktop scene's Escape), then the back handlers. */
  fun back(): Boolean {
    val handled = scene.sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyDown)) || back.handle()
    scene.sendKeyEvent(KeyEvent(Key.Escape, KeyEventType.KeyUp))
    idle()
    return handled
  }

  private class Back : BackGestureDispatcher() {
    fun handle(): Boolean {
      val listener = activeListener ?: return false
      listener.onStarted()
      listener.onCompleted()
      return true
    }
  }

  companion object {
    const val WIDTH = 824
    const val HEIGHT = 1784
    const val DENSITY = 2f

    // The semantics scroll action animates; this is long enough for it to end.
    private const val SCROLL_MS = 500L

    /** Runs what the main looper has due now. */
    fun idle() = Shadows.shadowOf(Looper.getMainLooper()).idle()

    /** Moves the main looper's clock on by [ms], running what falls due, one frame's time at a step. */
    fun advance(ms: Long) {
      var left = ms
      while (left > 0) {
        val step = minOf(left, 16)
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        left -= step
      }
    }

    private val applyPosted = AtomicBoolean(false)
    private var applyStarted = false

    // Compose desktop sends snapshot apply notifications from AWT's thread; here they go to the main
    // looper, where composition runs, so the tree is never read half-applied.
    private fun sendApplyNotificationsOnMainLooper() {
      applyPosted.set(false) // a post may have been dropped with the last test's looper queue
      if (applyStarted) return
      applyStarted = true
      val manager = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager").getDeclaredField("started")
      manager.isAccessible = true
      (manager.get(null) as AtomicInteger).set(1)
      Snapshot.registerGlobalWriteObserver {
        if (applyPosted.compareAndSet(false, true)) {
          Handler(Looper.getMainLooper()).post {
            applyPosted.set(false)
            Snapshot.sendApplyNotifications()
          }
        }
      }
    }
  }
}
