/*
 * Serializable record of one user's payment request; status becomes pending when absent from
 * input.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminPayment(
    val requestId: String,
    val userId: String,
    val name: String,
    val phone: String,
    val createdAt: Long,
    val status: String = "pending",
)
