/*
 * Serializable device token payload; notifyNewOrders is true unless set otherwise.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class DeviceTokenBody(
    val token: String,
    val notifyNewOrders: Boolean = true,
)
