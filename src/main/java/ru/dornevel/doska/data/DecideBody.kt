/*
 * Serializable approve-or-reject decision; only approve is required, the other fields have
 * defaults.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class DecideBody(
    val approve: Boolean,
    val parentConsentConfirmed: Boolean = false,
    val note: String = "",
)
