/*
 * One order's details with customer and optional executor contacts, as a serializable row; price,
 * flag and executor fields have defaults.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * When decoding, fields without defaults must be present; fields with defaults may be missing.
 */
@Serializable
data class AdminOrderRow(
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
    val customerName: String,
    val customerPhone: String,
    val executorName: String? = null,
    val executorPhone: String? = null,
)
