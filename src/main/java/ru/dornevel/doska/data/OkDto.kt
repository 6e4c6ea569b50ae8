/*
 * Serializable acknowledgement whose ok flag decodes as true when the field is missing.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class OkDto(
    val ok: Boolean = true,
)
