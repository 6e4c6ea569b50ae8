package ru.dornevel.doska.data

import kotlinx.serialization.Serializable

/** Сводный статус документов исполнителя на Маркетплейсе. */
@Serializable
data class MarketplaceDocsStatus(
    val status: String = "none",
    val note: String = "",
    val documents: List<ExecutorDocumentDto> = emptyList(),
)
