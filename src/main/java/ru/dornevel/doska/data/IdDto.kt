/*
 * Serializable wrapper for one string id, which has no default and so must be present.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class IdDto(val id: String)
