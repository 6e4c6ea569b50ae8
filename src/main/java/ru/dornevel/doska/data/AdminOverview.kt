/*
 * Holds a serializable snapshot of admin counts, with a zero, null or empty default for every
 * field.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills absent fields from their defaults, so partial
 * payloads still decode; rating stays null, not 0.0, when absent.
 */
@Serializable
data class AdminOverview(
    val users: Int = 0,
    val executors: Int = 0,
    val pendingExecutors: Int = 0,
    val ordersOpen: Int = 0,
    val ordersInProgress: Int = 0,
    val ordersAwaiting: Int = 0,
    val ordersDone: Int = 0,
    val ordersCancelled: Int = 0,
    val chats: Int = 0,
    val messages: Int = 0,
    val reviews: Int = 0,
    val rating: Double? = null,
    val subscriptions: Int = 0,
    val paymentsPending: Int = 0,
    val paymentsConfirmed: Int = 0,
    val callsToday: Int = 0,
    /** Всего отказов (отмен). */
    val cancellations: Int = 0,
    val supportOpen: Int = 0,
    val marketplacePending: Int = 0,
    val categories: List<AdminCategoryStat> = emptyList(),
    val recentCancellations: List<AdminCancel> = emptyList(),
)
