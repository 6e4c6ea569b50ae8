package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Снимок состояния приложения для часов. */
@Serializable
data class WatchSnapshot(
    val watching: Boolean,
    val viewerId: String = "",
    val executorApproved: Boolean = false,
    val feedOrders: List<WatchFeedOrder> = emptyList(),
    val myOrders: List<WatchMyOrder> = emptyList(),
    val chats: List<WatchChat> = emptyList(),
)
