/*
 * Serializable payload holding a name, category ids, and a minor flag with parent fields that
 * default to false or empty.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class ApplyBody(
    val name: String,
    val categoryIds: List<String>,
    val isMinor: Boolean = false,
    val parentName: String = "",
    val parentPhone: String = ""
)
