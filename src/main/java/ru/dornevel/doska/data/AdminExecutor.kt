/*
 * Serializable executor record with contact details and categories; a missing categories, isMinor
 * or parent field decodes to an empty list, false or an empty string.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminExecutor(
    val userId: String,
    val name: String,
    val phone: String,
    val categories: List<String> = emptyList(),
    val isMinor: Boolean = false,
    val parentName: String = "",
    val parentPhone: String = "",
)
