/*
 * Serializable admin detail of one user; every field except user defaults to an empty list or zero
 * when it is missing from the input.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminUserDetail(
    val user: AdminUserRow,
    val categories: List<String> = emptyList(),
    val ordersAsCustomer: Int = 0,
    val responses: Int = 0,
    val cancellations: Int = 0,
    val recentOrders: List<AdminOrderRow> = emptyList(),
)
