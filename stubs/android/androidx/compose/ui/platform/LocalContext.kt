// Stand-in for androidx.compose.ui.platform.LocalContext (Compose UI's Android part, not in the
// desktop jars): the Context of the window showing the composition, provided by its host.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
