/*
 * Holds one support ticket with its messages; if a payload omits messages, it decodes as an empty
 * list.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketDetail(
    val id: String,
    val kind: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messages: List<SupportMessageDto> = emptyList(),
)
