/*
 * Binds an order to the open callback, so invoking it passes that order's id.
 */
package ru.dornevel.doska.ui

import ru.dornevel.doska.data.OrderCard

internal class OpenOrderAction(
    private val onOpen: (String) -> Unit,
    private val order: OrderCard,
) : () -> Unit {
    override fun invoke() = onOpen(order.id)
}
