/*
 * Renders one order from the list as an order card. It builds a meta line and a status label from
 * the order's fields, and passes open and skip callbacks that carry the order's id.
 */
package ru.dornevel.doska.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.dornevel.doska.data.OrderCard

internal class FeedTabItemContent(
    private val items: List<OrderCard>,
    private val onOpen: (String) -> Unit,
    private val onSkip: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val o = items[index]
        // Null parts are dropped before joining, so a pensioner order with two photos reads as
        // time · Пенсионер · Фото 2.
        val meta =
            listOfNotNull(
                formatWhen(o.createdAt),
                if (o.pensioner) "Пенсионер" else null,
                if (o.photoIds.isNotEmpty()) "Фото ${o.photoIds.size}" else null,
            ).joinToString(" · ")
        // A response takes priority, so a responded pensioner order shows only Вы откликнулись.
        val state =
            when {
                o.responded -> "Вы откликнулись"
                o.pensioner -> "Пенсионер"
                else -> null
            }
        OrderCardView(
            o.categoryTitle,
            o.description,
            o.address,
            meta,
            null,
            state,
            { onOpen(o.id) },
            if (o.responded) null else { { onSkip(o.id) } },
            "Не интересно",
        )
    }
}
