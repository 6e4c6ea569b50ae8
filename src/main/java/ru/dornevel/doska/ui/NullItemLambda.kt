/*
 * A shared function that ignores its argument and always returns null.
 */
package ru.dornevel.doska.ui

private object NullItemLambda : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? {
        return null
    }
}
