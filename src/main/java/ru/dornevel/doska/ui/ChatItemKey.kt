/*
 * Maps an index to the key computed for that list item.
 */
package ru.dornevel.doska.ui

private class ChatItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
