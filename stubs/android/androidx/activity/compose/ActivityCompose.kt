// Stand-in for androidx.activity.compose (activity-compose AAR, Google's repository only): setContent
// gives the activity's window its composable content; launchers remembered in a composition launch
// through the activity's result registry and call the latest onResult.
package androidx.activity.compose

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * The parent argument is ignored and no view is made; the real setContent builds a ComposeView
 * with that parent and sets it as the content view.
 */
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
  this.content = content
}

class ManagedActivityResultLauncher<I, O> internal constructor(
  private val activity: ComponentActivity,
  private val contract: State<ActivityResultContract<I, O>>,
  private val onResult: State<(O) -> Unit>,
) : ActivityResultLauncher<I>() {
  override fun launch(input: I) = activity.activityResultRegistry.launch(activity, contract.value, input) { onResult.value(it) }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
  val currentContract = rememberUpdatedState(contract)
  val currentOnResult = rememberUpdatedState(onResult)
  var context: Context = LocalContext.current
  while (context !is ComponentActivity) context = (context as ContextWrapper).baseContext
  val activity: ComponentActivity = context
  return remember(activity) { ManagedActivityResultLauncher(activity, currentContract, currentOnResult) }
}
