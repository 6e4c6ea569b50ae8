/*
 * Holds one order's detail for admin use: its row, optional completion, confirmation and review
 * values, and its responses.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminOrderDetail(
    val order: AdminOrderRow,
    val doneAt: Long? = null,
    val confirmedAt: Long? = null,
    val reviewStars: Int? = null,
    val reviewText: String? = null,
    val responses: List<AdminOrderResponse> = emptyList(),
)
