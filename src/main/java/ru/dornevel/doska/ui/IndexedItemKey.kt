/*
 * Maps a list index to the key computed for the item there.
 */
package ru.dornevel.doska.ui

private class IndexedItemKey(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
