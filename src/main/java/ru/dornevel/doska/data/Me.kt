/*
 * Declares a serializable data class holding an account's identity, admin and executor status,
 * subscription, payment, badge, rating, parent and marketplace fields for kotlinx.serialization.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * Only id, phone, name, isAdmin and executorStatus lack defaults, so decoding fails if any is
 * absent; every other missing property takes its default, such as marketplaceStatus becoming
 * "none".
 */
@Serializable
data class Me(
    val id: String,
    val phone: String,
    val name: String,
    val isAdmin: Boolean,
    val executorStatus: String,
    val subscriptionUntil: Long? = null,
    val subscriptionActive: Boolean = false,
    val freeRemaining: Int = 0,
    val categories: List<CategoryDto> = emptyList(),
    val paymentPhone: String = "",
    val paymentPending: Boolean = false,
    val badges: List<BadgeDto> = emptyList(),
    val rating: Double? = null,
    val reviewCount: Int = 0,
    val isMinor: Boolean = false,
    val parentName: String = "",
    val parentPhone: String = "",
    val marketplaceStatus: String = "none",
    val marketplaceNote: String = "",
)
