package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Строка списка обращений для админ-раздела. */
@Serializable
data class AdminSupportRow(
    val id: String,
    val userId: String,
    val userName: String,
    val userPhone: String,
    val kind: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val preview: String = "",
)
