/*
 * Serializable review record whose star count and text must both be present when decoding.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class ReviewDto(val stars: Int, val text: String)
