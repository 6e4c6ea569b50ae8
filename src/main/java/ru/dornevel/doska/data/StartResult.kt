/*
 * Serializable result with a required mode; other fields fall back to null or false when absent.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class StartResult(
    val mode: String,
    val devCode: String? = null,
    val isNew: Boolean = false,
    val callPhone: String? = null,
)
