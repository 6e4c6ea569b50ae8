/*
 * Serializable list of order rows; an absent orders field decodes as empty.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminOrders(
    val orders: List<AdminOrderRow> = emptyList(),
)
