package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Запись об отмене заказа. */
@Serializable
data class AdminCancel(
    val orderId: String,
    val executorName: String,
    val categoryTitle: String,
    val createdAt: Long,
)
