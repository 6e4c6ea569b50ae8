/*
 * Turns a per-item content type function into a lookup by index over the items list.
 */
package ru.dornevel.doska.ui

internal class FeedTabItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
