/*
 * A key function that returns null for every item it is given.
 */
package ru.dornevel.doska.ui

internal object FeedTabItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
