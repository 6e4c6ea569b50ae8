/*
 * Acts as an (AdminDest) -> Unit callback that forwards each destination, with the stored stack
 * state, to AdminScreenOpen.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState

internal class AdminScreenOpenRef4(private val stack: MutableState<List<AdminDest>>) : (AdminDest) -> Unit {
    override fun invoke(dest: AdminDest) {
        AdminScreenOpen(stack, dest)
    }
}
