/*
 * Content-type function that returns null for every item it receives.
 */
package ru.dornevel.doska.ui

private object NoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
