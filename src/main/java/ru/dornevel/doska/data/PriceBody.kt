/*
 * Serializable holder of an optional price, optional min and max, and a free flag that defaults to
 * false.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class PriceBody(
    val price: Int? = null,
    val priceMin: Int? = null,
    val priceMax: Int? = null,
    val free: Boolean = false,
)
