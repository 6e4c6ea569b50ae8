package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Заказ целиком. */
@Serializable
data class OrderDetail(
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
    val isCustomer: Boolean = false,
    val isAssignee: Boolean = false,
    val myResponseId: String? = null,
    val canRespond: Boolean = false,
    val freeRemaining: Int = 0,
    val subscriptionActive: Boolean = false,
    val responses: List<ResponsePreview> = emptyList(),
    val doneAt: Long? = null,
    val confirmedAt: Long? = null,
    val review: ReviewDto? = null,
    val receivedReview: ReviewDto? = null,
    val canReview: Boolean = false,
    val photoIds: List<String> = emptyList(),
)
