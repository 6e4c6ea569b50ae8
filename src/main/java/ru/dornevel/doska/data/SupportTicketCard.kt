/*
 * Serializable support ticket summary; missing preview and unread fields decode to empty text and
 * false.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketCard(
    val id: String,
    val kind: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val preview: String = "",
    val unread: Boolean = false,
)
