package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Мой заказ коротко: статус и число откликов. */
@Serializable
data class WatchMyOrder(
    val id: String,
    val status: String,
    val responseCount: Int,
    val lastActivityAt: Long,
)
