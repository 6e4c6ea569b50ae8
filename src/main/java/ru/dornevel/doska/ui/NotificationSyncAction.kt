/*
 * Stores the new-orders notification flag first, then runs the FcmRegistrar and WatchController
 * syncs in sequence with the same context.
 */
package ru.dornevel.doska.ui

import android.content.Context

import ru.dornevel.doska.data.Store
import ru.dornevel.doska.notify.FcmRegistrar
import ru.dornevel.doska.notify.WatchController

class NotificationSyncAction(private val context: Context, private val enabled: Boolean) {
    suspend fun run() {
        Store(context).setNotifyNewOrders(enabled)
        FcmRegistrar.sync(context)
        WatchController.sync(context)
    }
}
