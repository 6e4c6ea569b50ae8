/*
 * Serializable record with an id, a kind and createdAt.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class ExecutorDocumentDto(
    val id: String,
    val kind: String,
    val createdAt: Long = 0,
)
