// Stand-in for androidx.lifecycle.AndroidViewModel (lifecycle-viewmodel's Android part, served only
// as an AAR from Google's repository): a ViewModel that holds the Application.
package androidx.lifecycle

import android.app.Application

open class AndroidViewModel(private val application: Application) : ViewModel() {
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
