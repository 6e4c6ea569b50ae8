/*
 * Turns a per-item content-type function into one looked up by list index.
 */
package ru.dornevel.doska.ui

private class IndexedContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
