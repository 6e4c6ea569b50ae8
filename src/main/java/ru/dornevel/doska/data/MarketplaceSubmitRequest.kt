package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Привязка загруженных фото паспорта к анкете: kinds[i] — вид документа documentIds[i]. */
@Serializable
data class MarketplaceSubmitRequest(
    val documentIds: List<String>,
    val kinds: List<String>,
)
