/*
 * Wraps a list of ticket cards; an absent tickets field decodes as empty.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class SupportTicketList(
    val tickets: List<SupportTicketCard> = emptyList(),
)
