/*
 * Serializable status whose ok flag defaults to true when decoded input omits it.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class Health(val ok: Boolean = true)
