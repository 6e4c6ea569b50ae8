/*
 * Decides from a WatchSnapshot whether watching should run; sync passes in the new-order setting.
 */
package ru.dornevel.doska.notify

import ru.dornevel.doska.data.WatchSnapshot

object WatchRules {
    private val openOrderStatuses = setOf("open", "in_progress", "awaiting_confirm")

    fun hasOpenWork(snapshot: WatchSnapshot): Boolean {
        val hasOpenCreatedOrder = snapshot.myOrders.any { it.status in openOrderStatuses }
        val hasOpenWonWork = snapshot.chats.any {
            // A won chat counts only while its order is in progress or awaiting confirmation, so a
            // won chat whose order is still open gives false.
            it.status == "active" || (it.status == "won" && it.orderStatus in setOf("in_progress", "awaiting_confirm"))
        }
        return hasOpenCreatedOrder || hasOpenWonWork
    }

    fun shouldWatch(snapshot: WatchSnapshot, notifyNewOrders: Boolean): Boolean =
        if (notifyNewOrders) snapshot.watching else hasOpenWork(snapshot)
}
