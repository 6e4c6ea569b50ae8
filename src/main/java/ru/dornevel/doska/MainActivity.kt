/*
 * Hosts the app's single Compose UI. It shows a splash while the shared AppModel boots, the auth
 * screen while there is no token, and otherwise a navigation graph of screens. Notification taps
 * arrive as intent extras, in onCreate or onNewIntent, and are turned into a pending request held
 * in Compose state. An effect in the signed-in branch consumes that request by navigating, then
 * clears it. Sign-in and account changes request notification permission and call syncWatch, which
 * also reruns on every resume.
 */
package ru.dornevel.doska

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.dornevel.doska.notify.LocalNotifier
import ru.dornevel.doska.ui.AdminScreen
import ru.dornevel.doska.ui.AuthScreen
import ru.dornevel.doska.ui.BrandMark
import ru.dornevel.doska.ui.ChatScreen
import ru.dornevel.doska.ui.HomeScreen
import ru.dornevel.doska.ui.NewOrderScreen
import ru.dornevel.doska.ui.OrderScreen
import ru.dornevel.doska.ui.SupportScreen
import ru.dornevel.doska.ui.SupportTicketScreen
import ru.dornevel.doska.ui.DornevelTheme
import ru.dornevel.doska.ui.ink
import ru.dornevel.doska.ui.muted
import ru.dornevel.doska.ui.paper

class MainActivity : ComponentActivity() {
  /**
   * Held in Compose state so that assigning it from onNewIntent restarts the LaunchedEffect keyed
   * on it. While the model is booting or signed out, that effect is not composed, so the request
   * stays pending until sign-in.
   */
  private var notificationRequest by mutableStateOf<NotificationOpenRequest?>(null)
  /**
   * The result callback is empty, so a denial changes nothing here. The launcher is registered as
   * a field because registerForActivityResult must be called before the activity reaches STARTED.
   */
  private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Read before setContent so that a cold start from a notification still navigates once the
    // user is signed in.
    notificationRequest = intent.toNotificationOpenRequest()
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.light(paper.toArgb(), ink.toArgb()),
      navigationBarStyle = SystemBarStyle.light(paper.toArgb(), ink.toArgb()),
    )
    setContent {
      DornevelTheme {
        Surface(modifier = Modifier.fillMaxSize().imePadding(), color = paper) {
          val model: AppModel = viewModel()
          val lifecycleOwner = LocalLifecycleOwner.current
          if (model.booting) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
              Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                BrandMark(size = 88.dp)
                Text("ТутСвои", style = MaterialTheme.typography.headlineMedium)
                Text("Заказы рядом", color = muted, style = MaterialTheme.typography.bodyMedium)
              }
            }
          } else if (model.token == null) {
            AuthScreen(model)
          } else {
            val nav = rememberNavController()
            // Keyed on token, user id and executor status, so signing in, switching account or a
            // status change reruns the permission check and syncWatch.
            androidx.compose.runtime.LaunchedEffect(model.token, model.me?.id, model.me?.executorStatus) {
              ensureNotificationPermission()
              model.syncWatch()
            }
            androidx.compose.runtime.LaunchedEffect(lifecycleOwner, model.token) {
              // repeatOnLifecycle restarts this block each time the activity reaches RESUMED and
              // cancels it when paused, so syncWatch runs on every return to the foreground.
              lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                model.syncWatch()
              }
            }
            androidx.compose.runtime.LaunchedEffect(notificationRequest) {
              notificationRequest?.let { request ->
                openFromNotification(nav, request)
                // Cleared after navigating so the same request is not replayed; a later intent
                // sets it again and restarts the effect.
                notificationRequest = null
              }
            }
            NavHost(navController = nav, startDestination = "home", modifier = Modifier.fillMaxSize()) {
              composable("home") { HomeScreen(model, { nav.navigate("order/$it") }, { nav.navigate("new") }, { nav.navigate("admin") }, { nav.navigate("support") }) }
              // The second callback syncs before popping, so the home screen sees fresh data after
              // an order is created.
              composable("new") { NewOrderScreen(model, { nav.popBackStack() }, { model.syncWatch(); nav.popBackStack() }) }
              // A missing id argument becomes an empty string, not null, before it reaches the
              // screen.
              composable("order/{id}") { entry ->
                OrderScreen(model, entry.arguments?.getString("id").orEmpty(), { nav.popBackStack() }, { nav.navigate("chat/$it") })
              }
              composable("chat/{id}") { entry ->
                ChatScreen(model, entry.arguments?.getString("id").orEmpty(), { nav.popBackStack() })
              }
              composable("support") { SupportScreen(model, { nav.popBackStack() }, { nav.navigate("support/$it") }) }
              composable("support/{id}") { entry ->
                SupportTicketScreen(model, entry.arguments?.getString("id").orEmpty(), { nav.popBackStack() })
              }
              composable("admin") { AdminScreen(model, { nav.popBackStack() }) }
            }
          }
        }
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later reads of intent see the newest extras, not the launch
    // ones.
    setIntent(intent)
    notificationRequest = intent.toNotificationOpenRequest()
  }

  private fun ensureNotificationPermission() {
    // LocalNotifier is constructed before the version check, so this runs on every API level,
    // including those without a runtime permission.
    LocalNotifier(this)
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions return early.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
  }

  private fun openFromNotification(nav: NavHostController, request: NotificationOpenRequest) {
    // Unknown screen values do nothing, and order or chat with a blank id do nothing. Support with
    // a blank id falls back to the ticket list. launchSingleTop keeps two taps on the same target
    // from stacking a duplicate on top.
    when (request.open) {
      "order" -> if (request.orderId.isNotBlank()) nav.navigate("order/${request.orderId}") { launchSingleTop = true }
      "chat" -> if (request.responseId.isNotBlank()) nav.navigate("chat/${request.responseId}") { launchSingleTop = true }
      "support" -> if (request.ticketId.isNotBlank()) nav.navigate("support/${request.ticketId}") { launchSingleTop = true }
        else nav.navigate("support") { launchSingleTop = true }
    }
  }

  private fun Intent?.toNotificationOpenRequest(): NotificationOpenRequest? {
    // A null intent gives no request.
    val intent = this ?: return null
    // Absent extras become empty strings, so every check below uses isNotBlank.
    val responseId = intent.getStringExtra("response_id").orEmpty()
    val orderId = intent.getStringExtra("order_id").orEmpty()
    val ticketId = intent.getStringExtra("ticket_id").orEmpty()
    // Without an explicit screen, infer it from whichever id is present
    val open = intent.getStringExtra("open_screen") ?: when {
      // The order of checks sets precedence: with both response_id and order_id present and no
      // open_screen, the result is "chat". With no usable id at all, the function returns null.
      responseId.isNotBlank() -> "chat"
      orderId.isNotBlank() -> "order"
      ticketId.isNotBlank() -> "support"
      else -> return null
    }
    // An explicit open_screen is kept even when its matching id is blank; openFromNotification
    // decides what to do with it.
    return NotificationOpenRequest(open = open, orderId = orderId, responseId = responseId, ticketId = ticketId)
  }
}
