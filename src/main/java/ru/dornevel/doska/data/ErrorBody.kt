/*
 * Kotlinx.serialization data class carrying a single error string.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(val error: String)
