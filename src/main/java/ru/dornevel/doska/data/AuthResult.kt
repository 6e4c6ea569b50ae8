/*
 * Serializable result pairing a token string with a Me user value.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthResult(val token: String, val user: Me)
