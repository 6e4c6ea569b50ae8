/*
 * Serializable call record with phone, optional ip and a Long createdAt.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminCallRow(
  val phone: String,
  val ip: String = "",
  val createdAt: Long,
)
