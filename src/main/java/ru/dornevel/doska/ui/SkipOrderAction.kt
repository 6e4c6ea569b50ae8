/*
 * Binds an order to the skip callback, so invoking it passes that order's id.
 */
package ru.dornevel.doska.ui

import ru.dornevel.doska.data.OrderCard

internal class SkipOrderAction(
    private val onSkip: (String) -> Unit,
    private val order: OrderCard,
) : () -> Unit {
    override fun invoke() = onSkip(order.id)
}
