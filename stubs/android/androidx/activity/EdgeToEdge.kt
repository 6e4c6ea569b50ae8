// Stand-in for androidx.activity's EdgeToEdge.kt and SystemBarStyle (the activity AAR, Google's
// repository only): colours the system bars with the given scrims.
package androidx.activity

class SystemBarStyle private constructor(val scrim: Int, val darkScrim: Int) {
  companion object {
    fun light(scrim: Int, darkScrim: Int) = SystemBarStyle(scrim, darkScrim)
  }
}

fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) {
  window.statusBarColor = statusBarStyle.scrim
  window.navigationBarColor = navigationBarStyle.scrim
}
