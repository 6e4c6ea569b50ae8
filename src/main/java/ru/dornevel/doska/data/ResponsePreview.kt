package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * Превью отклика.
 */
@Serializable
data class ResponsePreview(
    val id: String,
    val executorName: String,
    val rating: Double? = null,
    val reviewCount: Int = 0,
    val badges: List<BadgeDto> = emptyList(),
    val price: Int? = null,
    val priceMin: Int? = null,
    val priceMax: Int? = null,
    val isFree: Boolean = false,
    val status: String
)
