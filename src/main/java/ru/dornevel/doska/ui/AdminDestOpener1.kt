/*
 * Adapts openAdminDest into a function value bound to one stack state.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState

private class AdminDestOpener1(private val stack: MutableState<List<AdminDest>>) : (AdminDest) -> Unit {
    override fun invoke(dest: AdminDest) = openAdminDest(stack, dest)
}
