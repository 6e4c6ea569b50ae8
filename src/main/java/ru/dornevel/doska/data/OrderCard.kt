/*
 * Holds one order as an immutable data class that kotlinx.serialization can encode and decode;
 * only the first six fields need values.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take those defaults.
 */
@Serializable
data class OrderCard(
    val id: String,
    val categoryTitle: String,
    val description: String,
    val address: String,
    val status: String,
    val createdAt: Long,
    val agreedPrice: Int? = null,
    val agreedPriceMax: Int? = null,
    val agreedFree: Boolean = false,
    val pensioner: Boolean = false,
    val relation: String = "",
    val responded: Boolean = false,
    val photoIds: List<String> = emptyList()
)
