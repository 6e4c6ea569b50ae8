/*
 * Serializable body pairing a kind string with text, both required.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportCreateBody(
    val kind: String,
    val text: String,
)
