/*
 * Serializable wrapper for a list of string ids; the list is empty when the field is missing.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class IdsDto(val ids: List<String> = emptyList())
