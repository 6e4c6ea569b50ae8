/*
 * Carries an open value with order, response and ticket ids; ticketId may be omitted.
 */
package ru.dornevel.doska

data class NotificationOpenRequest(
  val open: String,
  val orderId: String,
  val responseId: String,
  val ticketId: String = "",
)
