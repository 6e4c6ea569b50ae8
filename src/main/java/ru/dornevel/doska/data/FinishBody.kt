/*
 * Serializable body holding phone, code and password, with an optional name that defaults to null.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class FinishBody(
    val phone: String,
    val code: String,
    val password: String,
    val name: String? = null,
)
