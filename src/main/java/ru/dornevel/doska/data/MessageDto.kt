/*
 * Serializable message record; when kind or durationMs is absent from the input, decoding fills in
 * "text" and null respectively.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class MessageDto(
    val id: String,
    val senderId: String,
    val text: String,
    val createdAt: Long,
    val kind: String = "text",
    val durationMs: Int? = null,
)
