/*
 * Serializable list of admin user rows; a missing users field decodes as an empty list.
 */
package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminUsers(val users: List<AdminUserRow> = emptyList())
