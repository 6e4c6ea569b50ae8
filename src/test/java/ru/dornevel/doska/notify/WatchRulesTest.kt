/*
 * Checks WatchRules on WatchSnapshot values holding one own order or one chat. hasOpenWork decides
 * from the order and chat statuses. shouldWatch, given true, follows the snapshot's own flag, and
 * otherwise follows hasOpenWork.
 */
package ru.dornevel.doska.notify

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dornevel.doska.data.WatchChat
import ru.dornevel.doska.data.WatchMyOrder
import ru.dornevel.doska.data.WatchSnapshot

class WatchRulesTest {
    /**
     * Only the response status and the order status vary; the other chat fields are fixed.
     */
    private fun chat(status: String, orderStatus: String) = WatchChat("r", "o", "Пётр", 1, "", "", status, orderStatus)
    private fun mine(status: String) = WatchSnapshot(false, myOrders = listOf(WatchMyOrder("o", status, 0, 1)))
    private fun chats(status: String, orderStatus: String) = WatchSnapshot(false, chats = listOf(chat(status, orderStatus)))

    @Test
    fun openWorkIsAnOpenOwnOrderOrAnActiveOrRunningChat() {
        listOf("open", "in_progress", "awaiting_confirm").forEach { assertTrue(it, WatchRules.hasOpenWork(mine(it))) }
        listOf("completed", "cancelled").forEach { assertFalse(it, WatchRules.hasOpenWork(mine(it))) }
        assertTrue(WatchRules.hasOpenWork(chats("active", "open")))
        // A won chat counts only while its order is in_progress or awaiting_confirm; a lost one
        // never does.
        assertTrue(WatchRules.hasOpenWork(chats("won", "in_progress")))
        assertTrue(WatchRules.hasOpenWork(chats("won", "awaiting_confirm")))
        assertFalse(WatchRules.hasOpenWork(chats("won", "completed")))
        assertFalse(WatchRules.hasOpenWork(chats("lost", "in_progress")))
        // A snapshot with no orders or chats has no open work, whatever its flag.
        assertFalse(WatchRules.hasOpenWork(WatchSnapshot(true)))
    }

    @Test
    fun withAlertsOnTheServerFlagDecidesElseOpenWork() {
        assertTrue(WatchRules.shouldWatch(WatchSnapshot(true), true))
        assertFalse(WatchRules.shouldWatch(mine("open"), true))
        assertFalse(WatchRules.shouldWatch(WatchSnapshot(true), false))
        assertTrue(WatchRules.shouldWatch(mine("open"), false))
    }
}
