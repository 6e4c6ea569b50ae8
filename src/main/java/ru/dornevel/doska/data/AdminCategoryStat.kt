/*
 * Holds a category title and two integer counts, both defaulting to zero, in a serializable
 * record.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminCategoryStat(
    val title: String,
    val orders: Int = 0,
    val done: Int = 0,
)
