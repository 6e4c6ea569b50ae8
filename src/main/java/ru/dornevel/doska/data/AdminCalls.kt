/*
 * Serializable list of AdminCallRow entries; an absent calls field decodes to empty.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminCalls(
  val calls: List<AdminCallRow> = emptyList(),
)
