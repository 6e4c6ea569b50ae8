/*
 * Serializable badge record pairing an identifier with a display title.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class BadgeDto(
    val id: String,
    val title: String
)
