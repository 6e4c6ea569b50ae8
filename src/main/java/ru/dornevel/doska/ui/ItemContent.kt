/*
 * Renders one order row of a lazy list. It maps the OrderCard at a given index to OrderCardView,
 * composing a metadata line from optional parts and wiring the open and hide callbacks to the
 * order's id.
 */
package ru.dornevel.doska.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.dornevel.doska.data.OrderCard

private class ItemContent(
    private val items: List<OrderCard>,
    private val onOpen: (String) -> Unit,
    private val onHide: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must match items.size.
        val order = items[index]
        // Meta keeps only the non-null parts joined by " · ", e.g. a pensioner order with 2 photos
        // and the other parts null gives "Пенсионер · Фото 2".
        OrderCardView(
            categoryTitle = order.categoryTitle,
            description = order.description,
            address = order.address,
            meta = listOfNotNull(
                relationTitle(order.relation),
                statusTitle(order.status),
                formatAgreedPrice(order.agreedPrice, order.agreedPriceMax, order.agreedFree),
                "Пенсионер".takeIf { order.pensioner },
                "Фото ${order.photoIds.size}".takeIf { order.photoIds.isNotEmpty() }
            ).joinToString(" · "),
            `when` = formatWhen(order.createdAt),
            badge = "Пенсионер".takeIf { order.pensioner },
            onClick = remember(onOpen, order) { { onOpen(order.id) } },
            onHide = remember(onHide, order) { { onHide(order.id) } }
        )
    }
}
