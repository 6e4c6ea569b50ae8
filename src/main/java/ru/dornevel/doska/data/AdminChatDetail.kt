package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Полный диалог: чат и его сообщения. */
@Serializable data class AdminChatDetail(
    val chat: AdminChatRow,
    val messages: List<AdminChatMessage> = emptyList()
)
