/*
 * Groups three serializable lists of executor and payment records into one object.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * Each list defaults to empty, so input that omits a field still decodes.
 */
@Serializable
data class AdminQueue(
    val executors: List<AdminExecutor> = emptyList(),
    val payments: List<AdminPayment> = emptyList(),
    val recentPayments: List<AdminPayment> = emptyList()
)
