/*
 * Keeps notification bookkeeping in private SharedPreferences: the set of feed order ids already
 * seen, and the last stamp for each order and chat. Each check compares against the stored value
 * and then writes the new one, so every call consumes its change. clearAll wipes everything,
 * including the feed-ready flag.
 */
package ru.dornevel.doska.notify

import android.content.Context
import android.content.SharedPreferences

class NotificationStateStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The first call only seeds the set and reports nothing. Later calls return the ids missing
     * from the stored set, then replace the set with the given ids; for example, stored {a,b} and
     * given {b,c} returns {c} and stores {b,c}.
     */
    fun newFeedOrders(orderIds: Set<String>): Set<String> {
        val initialized = prefs.getBoolean(KEY_FEED_READY, false)
        if (!initialized) {
            prefs.edit()
                .putStringSet(KEY_FEED_IDS, orderIds)
                .putBoolean(KEY_FEED_READY, true)
                .apply()
            return emptySet()
        }
        val seen = prefs.getStringSet(KEY_FEED_IDS, emptySet()).orEmpty()
        val fresh = orderIds.filter { it !in seen }.toSet()
        prefs.edit()
            .putStringSet(KEY_FEED_IDS, orderIds)
            .apply()
        return fresh
    }

    /** Помечает заказ как уже известный, чтобы newFeedOrders не вернул его как новый. */
    fun markFeedOrderSeen(orderId: String) {
        if (orderId.isBlank()) return
        // Copied into a mutable set, because the set returned by getStringSet must not be modified
        // in place.
        val ids = prefs.getStringSet(KEY_FEED_IDS, emptySet()).orEmpty().toMutableSet()
        ids.add(orderId)
        // The ready flag stays as it is: only the first feed sync may seed the set.
        prefs.edit()
            .putStringSet(KEY_FEED_IDS, ids)
            .apply()
    }

    /**
     * A stamp seen for the first time is stored and reported as unchanged, so only a later,
     * different stamp counts as a change.
     */
    fun orderChanged(orderId: String, stamp: String): Boolean {
        val key = "order_$orderId"
        val previous = prefs.getString(key, null)
        if (previous == null) {
            prefs.edit().putString(key, stamp).apply()
            return false
        }
        if (previous == stamp) return false
        prefs.edit().putString(key, stamp).apply()
        return true
    }

    fun chatChanged(responseId: String, stamp: String): Boolean {
        val key = "chat_$responseId"
        val previous = prefs.getString(key, null)
        if (previous == null) {
            prefs.edit().putString(key, stamp).apply()
            return false
        }
        if (previous == stamp) return false
        prefs.edit().putString(key, stamp).apply()
        return true
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS = "doska_notification_state"
        const val KEY_FEED_IDS = "feed_ids"
        const val KEY_FEED_READY = "feed_ready"
    }
}
