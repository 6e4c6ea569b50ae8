/*
 * Serializable wrapper for marketplace rows; a missing tickets field decodes as an empty list.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminMarketplaceList(val tickets: List<AdminMarketplaceRow> = emptyList())
