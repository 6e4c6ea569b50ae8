/*
 * Holds one chat decoded by kotlinx.serialization: its order and status, price fields, permission
 * flags, the other party's details, badges and messages.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input, but decoding fails if id, orderId,
 * orderStatus, peerName or peerPhone is absent.
 */
@Serializable data class ChatDto(
  val id: String,
  val orderId: String,
  val orderStatus: String,
  val price: Int? = null,
  val priceMin: Int? = null,
  val priceMax: Int? = null,
  val isFree: Boolean = false,
  val pensioner: Boolean = false,
  val canSetPrice: Boolean = false,
  val canAccept: Boolean = false,
  val canSend: Boolean = false,
  val peerName: String,
  val peerPhone: String,
  val rating: Double? = null,
  val badges: List<BadgeDto> = emptyList(),
  val messages: List<MessageDto> = emptyList(),
  val closedNote: String? = null,
  val chatPhotosRemaining: Int = 0,
)
