// Stand-in for androidx.core.content.ContextCompat (androidx.core, an Android library no reachable
// registry serves): the two members the app calls, handing on to the framework.
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())

    fun startForegroundService(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
    }
}
