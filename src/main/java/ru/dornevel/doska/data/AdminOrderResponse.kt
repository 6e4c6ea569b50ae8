package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

// ── Orders ──────────────────────────────────────────────────────────────

@Serializable
data class AdminOrderResponse(
    val id: String,
    val executorName: String,
    val executorPhone: String,
    val status: String,
    val price: Int? = null,
    val priceMin: Int? = null,
    val priceMax: Int? = null,
    val isFree: Boolean = false,
    val createdAt: Long,
    val messageCount: Int = 0,
)
