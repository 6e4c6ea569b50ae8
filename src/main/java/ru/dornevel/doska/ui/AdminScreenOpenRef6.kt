/*
 * A callback object holding one stack state; each call forwards that state and the received
 * destination to AdminScreenOpen.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState

internal class AdminScreenOpenRef6(private val stack: MutableState<List<AdminDest>>) : (AdminDest) -> Unit {
    override fun invoke(dest: AdminDest) {
        AdminScreenOpen(stack, dest)
    }
}
