/*
 * Serializable bundle of access, orders, a free count and a subscription flag.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode.
 */
@Serializable
data class Feed(
    val access: String = "none",
    val orders: List<OrderCard> = emptyList(),
    val freeRemaining: Int = 0,
    val subscriptionActive: Boolean = false,
)
