package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Строка отзыва для админки: заказ, оценка, текст, автор и адресат отзыва. */
@Serializable
data class AdminReviewRow(
    val id: String = "",
    val orderId: String,
    val stars: Int,
    val text: String,
    val createdAt: Long,
    val categoryTitle: String,
    val customerName: String,
    val executorName: String,
    val authorName: String = "",
    val subjectName: String = "",
    val subjectRole: String = ""
)
