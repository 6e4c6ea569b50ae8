/*
 * Wraps one required string; decoding without a text field fails.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class TextBody(val text: String)
