package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Список отзывов для админки. */
@Serializable
data class AdminReviews(val reviews: List<AdminReviewRow> = emptyList())
