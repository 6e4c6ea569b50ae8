/*
 * Wraps a list of ticket rows; a missing tickets field decodes as an empty list.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminSupportList(val tickets: List<AdminSupportRow> = emptyList())
