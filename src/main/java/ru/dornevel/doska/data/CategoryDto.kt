/*
 * Serializable category record whose description, details and requiresDocs take their defaults
 * when missing from input.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: String,
    val title: String,
    val description: String = "",
    val details: List<String> = emptyList(),
    val requiresDocs: Boolean = false
)
