// Stand-in for androidx.activity.ComponentActivity (the activity AAR, served only from Google's
// repository): an Activity whose lifecycle follows its own callbacks, which keeps ViewModels across
// its life (AndroidViewModels get the Application), holds the composable window content given to
// setContent, and launches activity-result contracts through its registry.
package androidx.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
  private val lifecycleRegistry = LifecycleRegistry(this)
  override val lifecycle: Lifecycle get() = lifecycleRegistry
  override val viewModelStore = ViewModelStore()
  /**
   * Builds AndroidViewModels only through an (Application) constructor and others only through a
   * no-argument one; the real default factory also accepts constructors taking a SavedStateHandle.
   */
  override val defaultViewModelProviderFactory = object : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
      if (AndroidViewModel::class.java.isAssignableFrom(modelClass.java)) {
        modelClass.java.getConstructor(Application::class.java).newInstance(application)
      } else {
        modelClass.java.getConstructor().newInstance()
      }
  }
  val activityResultRegistry = ActivityResultRegistry()

  /** The window's composable content, set by setContent; the device shows it. */
  var content: (@Composable () -> Unit)? = null

  init {
    // Like the real ReportFragment on API 29+: events after create/start/resume, before pause/stop/destroy.
    registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityPostCreated(a: Activity, b: Bundle?) = lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
      override fun onActivityPostStarted(a: Activity) = lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
      override fun onActivityPostResumed(a: Activity) = lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
      override fun onActivityPrePaused(a: Activity) = lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
      override fun onActivityPreStopped(a: Activity) = lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
      override fun onActivityPreDestroyed(a: Activity) = lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
      override fun onActivityCreated(a: Activity, b: Bundle?) {}
      override fun onActivityStarted(a: Activity) {}
      override fun onActivityResumed(a: Activity) {}
      override fun onActivityPaused(a: Activity) {}
      override fun onActivityStopped(a: Activity) {}
      override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
      override fun onActivityDestroyed(a: Activity) {}
    })
  }

  override fun onDestroy() {
    super.onDestroy()
    if (!isChangingConfigurations) viewModelStore.clear()
  }

  /**
   * No lifecycle check here; the real method throws when called after the activity has reached
   * STARTED.
   */
  fun <I, O> registerForActivityResult(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I> =
    object : ActivityResultLauncher<I>() {
      override fun launch(input: I) = activityResultRegistry.launch(this@ComponentActivity, contract, input, callback)
    }
}
