/*
 * Turns a per-item key function into a lookup by index.
 */
package ru.dornevel.doska.ui

private class ItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key.invoke(items.get(index))
}
