/*
 * Holds one support ticket with the requester's name and phone, its kind, status, two timestamps
 * and its messages, which decode as empty when omitted.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminSupportDetail(
    val id: String,
    val userId: String,
    val userName: String,
    val userPhone: String,
    val kind: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val messages: List<SupportMessageDto> = emptyList(),
)
