package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * Заказ в ленте, передаваемый на часы.
 */
@Serializable
data class WatchFeedOrder(
    val id: String,
    val categoryTitle: String,    // заголовок категории
    val description: String,      // описание заказа
    val createdAt: Long           // время создания
)
