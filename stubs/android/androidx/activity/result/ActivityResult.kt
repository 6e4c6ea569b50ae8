// Stand-in for androidx.activity.result (the activity AAR, Google's repository only): launchers,
// callbacks, the photo-picker request and the registry. A launch waits in the registry until the
// system (the device stand-in: the permission dialog, the photo picker) answers it with a result
// code and intent, which the contract turns into the callback's value.
package androidx.activity.result

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

fun interface ActivityResultCallback<O> {
  fun onActivityResult(result: O)
}

abstract class ActivityResultLauncher<I> {
  abstract fun launch(input: I)
}

class PickVisualMediaRequest(val mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType)

class ActivityResultRegistry {
  class Launch(val intent: Intent, val answer: (resultCode: Int, data: Intent?) -> Unit)

  /** Launches waiting for their answer, oldest first. */
  val pending = ArrayList<Launch>()

  fun <I, O> launch(context: Context, contract: ActivityResultContract<I, O>, input: I, callback: ActivityResultCallback<O>) {
    val now = contract.getSynchronousResult(context, input)
    if (now != null) return callback.onActivityResult(now.value)
    lateinit var launch: Launch
    launch = Launch(contract.createIntent(context, input)) { code, data ->
      pending.remove(launch)
      callback.onActivityResult(contract.parseResult(code, data))
    }
    pending.add(launch)
  }
}
