// Stand-in for kotlinx.coroutines.tasks.await (kotlinx-coroutines-play-services, whose Task class
// comes from Google Play services): answers the task's result or throws its exception.
package kotlinx.coroutines.tasks

import com.google.android.gms.tasks.Task

suspend fun <T> Task<T>.await(): T {
    exception?.let { throw it }
    return result
}
