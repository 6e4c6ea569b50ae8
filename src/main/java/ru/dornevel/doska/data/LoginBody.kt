/*
 * Serializable phone-and-password pair; both fields are required because neither has a default.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(val phone: String, val password: String)
