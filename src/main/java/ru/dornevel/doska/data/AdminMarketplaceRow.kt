/*
 * Serializable per-user row holding contact details, a status string and attached documents.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from the input: note decodes as empty, updatedAt as 0,
 * documents as an empty list.
 */
@Serializable
data class AdminMarketplaceRow(
    val userId: String,
    val name: String,
    val phone: String,
    val status: String,
    val note: String = "",
    val updatedAt: Long = 0,
    val documents: List<ExecutorDocumentDto> = emptyList(),
)
