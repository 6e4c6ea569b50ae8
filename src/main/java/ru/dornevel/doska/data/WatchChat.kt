package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * Чат в контексте заказа, передаваемый на часы.
 */
@Serializable
data class WatchChat(
    val responseId: String,
    val orderId: String,
    val peerName: String,
    val lastMessageAt: Long,
    val lastText: String,
    val lastSenderId: String,
    val status: String,
    val orderStatus: String,   // статус заказа
    val priceStamp: String = ""
)
