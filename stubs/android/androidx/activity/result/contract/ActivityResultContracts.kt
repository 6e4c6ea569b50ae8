// Stand-in for androidx.activity.result.contract (the activity AAR, Google's repository only): the
// contracts the app launches, each making the system's intent and reading its answer.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.PickVisualMediaRequest

abstract class ActivityResultContract<I, O> {
  abstract fun createIntent(context: Context, input: I): Intent
  abstract fun parseResult(resultCode: Int, intent: Intent?): O
  open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? = null

  class SynchronousResult<T>(val value: T)
}

class ActivityResultContracts private constructor() {
  class RequestPermission : ActivityResultContract<String, Boolean>() {
    override fun createIntent(context: Context, input: String): Intent =
      Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, arrayOf(input))

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
      resultCode == Activity.RESULT_OK &&
        intent?.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)?.any { it == PackageManager.PERMISSION_GRANTED } == true

    // A permission already held is answered at once, without asking.
    override fun getSynchronousResult(context: Context, input: String): SynchronousResult<Boolean>? =
      if (context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED) SynchronousResult(true) else null

    companion object {
      const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
      const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
      const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
    }
  }

  open class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
    sealed interface VisualMediaType
    object ImageOnly : VisualMediaType

    override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
      Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*")

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
      intent?.takeIf { resultCode == Activity.RESULT_OK }?.let { it.data ?: it.clipData?.getItemAt(0)?.uri }
  }

  /**
   * maxItems is not checked here; the real contract requires it to be above 1 and throws
   * otherwise.
   */
  class PickMultipleVisualMedia(private val maxItems: Int) : ActivityResultContract<PickVisualMediaRequest, List<Uri>>() {
    override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
      Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*").putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxItems)

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
      if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
      val clip = intent.clipData ?: return listOfNotNull(intent.data)
      return (0 until clip.itemCount).map { clip.getItemAt(it).uri }
    }
  }
}
