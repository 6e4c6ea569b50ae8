/*
 * Serializable start payload holding a phone string and a reset flag that is false when omitted.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class StartBody(val phone: String, val reset: Boolean = false)
