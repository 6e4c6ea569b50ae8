/*
 * Serializable order-creation payload; pensioner falls back to false when not supplied.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateOrderBody(
    val categoryId: String,
    val description: String,
    val address: String,
    val pensioner: Boolean = false,
)
