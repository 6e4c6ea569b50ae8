package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Сообщение диалога. */
@Serializable data class AdminChatMessage(
    val id: String,
    val senderName: String,
    val senderPhone: String,
    val text: String,
    val createdAt: Long,
    val kind: String = "text",
    val durationMs: Int? = null
)
