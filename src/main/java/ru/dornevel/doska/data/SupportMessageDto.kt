/*
 * Serializable record of one support message; fromAdmin flags whether an admin sent it.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportMessageDto(
    val id: String,
    val fromAdmin: Boolean,
    val text: String,
    val createdAt: Long,
)
