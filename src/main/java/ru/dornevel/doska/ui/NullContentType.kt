/*
 * Content-type function that returns null for every item.
 */
package ru.dornevel.doska.ui

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
