/*
 * Serializable holder for a list of chat rows; a missing chats field decodes as an empty list.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminChats(
    val chats: List<AdminChatRow> = emptyList(),
)
