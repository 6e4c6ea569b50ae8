// Stand-in for androidx.activity's EdgeToEdge.kt and SystemBarStyle (the activity AAR, Google's
// repository only). The device stand-in draws no system bars, so there is nothing to colour: the
// content already spans the whole screen.
package androidx.activity

class SystemBarStyle private constructor(val scrim: Int, val darkScrim: Int) {
  companion object {
    fun light(scrim: Int, darkScrim: Int) = SystemBarStyle(scrim, darkScrim)
  }
}

fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) {}
