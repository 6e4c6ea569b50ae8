/*
 * Serializable review payload of a star count and text; missing text takes its default.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewBody(
    val stars: Int,
    val text: String = ""
)
