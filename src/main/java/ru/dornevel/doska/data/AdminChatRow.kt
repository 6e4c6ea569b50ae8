package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Чат внутри заказа — для админ-панели. */
@Serializable
data class AdminChatRow(
    val id: String,
    val orderId: String,
    val categoryTitle: String,
    val orderStatus: String,
    val status: String,
    val price: Int? = null,
    val priceMin: Int? = null,
    val priceMax: Int? = null,
    val isFree: Boolean = false,
    val customerName: String,
    val customerPhone: String,
    val executorName: String,
    val executorPhone: String,
    val messageCount: Int = 0,
    val lastText: String? = null,
    val lastAt: Long? = null,
)
