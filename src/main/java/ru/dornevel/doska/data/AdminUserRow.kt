/*
 * Holds one user's profile, executor, subscription, rating, guardian and block flags as a single
 * serializable record.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent, but id, name, phone, executorStatus and
 * createdAt must be present.
 */
@Serializable
data class AdminUserRow(
    val id: String,
    val name: String,
    val phone: String,
    val executorStatus: String,
    val subscriptionActive: Boolean = false,
    val subscriptionUntil: Long? = null,
    val rating: Double? = null,
    val reviewCount: Int = 0,
    val createdAt: Long,
    val isAdmin: Boolean = false,
    val blocked: Boolean = false,
    val isMinor: Boolean = false,
    val parentName: String = "",
    val parentPhone: String = "",
    val marketplaceStatus: String = "none"
)
