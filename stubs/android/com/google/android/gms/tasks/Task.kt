// Stand-in for com.google.android.gms.tasks.Task (Google Play services, not served by any reachable
// registry): a finished task holding a result or the exception it failed with.
package com.google.android.gms.tasks

class Task<T> internal constructor(private val value: T?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    @Suppress("UNCHECKED_CAST")
    val result: T get() = if (exception == null) value as T else throw IllegalStateException(exception)
}
