/*
 * Maps a list index to the content type of that item.
 */
package ru.dornevel.doska.ui

private class ChatItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
