/*
 * Runs NotificationStateStore under Robolectric on SDK 35. The feed check seeds silently on the
 * first sync, then reports ids that were in neither the previous sync nor marked seen. Order and
 * chat stamps record silently the first time and report a change only when a later stamp differs.
 * clearAll restores the first-sync behaviour.
 */
package ru.dornevel.doska.notify

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class NotificationStateStoreTest {
    private val store = NotificationStateStore(RuntimeEnvironment.getApplication())

    @Test
    fun feedFirstSightingSeedsThenOnlyNewIdsCount() {
        // Trace: {a,b} seeds and gives nothing, {b,c} gives c, and then {a,c} gives a again,
        // because a was missing from the previous sync.
        assertEquals(emptySet<String>(), store.newFeedOrders(setOf("a", "b")))
        assertEquals(setOf("c"), store.newFeedOrders(setOf("b", "c")))
        assertEquals(setOf("a"), store.newFeedOrders(setOf("a", "c")))
        store.markFeedOrderSeen("d")
        // a and c were in the last sync and d was marked seen, so nothing is new.
        assertEquals(emptySet<String>(), store.newFeedOrders(setOf("a", "c", "d")))
        store.clearAll()
        // An order marked seen (a push) before the first sync does not make the rest of the feed new.
        store.markFeedOrderSeen("y")
        // Marking y before any sync does not count as a first sync, so {x,y} still only seeds.
        assertEquals(emptySet<String>(), store.newFeedOrders(setOf("x", "y")))
    }

    @Test
    fun firstStampOnlyRecordsLaterChangesCount() {
        // The first stamp for o1 is only recorded; an equal stamp is not a change.
        assertFalse(store.orderChanged("o1", "open|0|1"))
        assertFalse(store.orderChanged("o1", "open|0|1"))
        assertTrue(store.orderChanged("o1", "open|1|2"))
        assertFalse(store.orderChanged("o1", "open|1|2"))
        // Chat stamps are kept apart from order stamps, so the first chat stamp for the same o1 is
        // also only recorded.
        assertFalse(store.chatChanged("o1", "1|u|active|open|"))
        assertTrue(store.chatChanged("o1", "2|u|active|open|"))
        store.clearAll()
        // After clearAll, o1's next stamp counts as a first sighting again.
        assertFalse(store.orderChanged("o1", "cancelled|1|3"))
    }
}
