/*
 * Adapts a per-item content-type function to an index-based one over a fixed list.
 */
package ru.dornevel.doska.ui

private class ItemContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Throws for an index outside items.
     */
    override fun invoke(index: Int): Any? =
        contentType.invoke(items.get(index))
}
