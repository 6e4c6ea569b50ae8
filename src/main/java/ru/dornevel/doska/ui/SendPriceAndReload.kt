package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.encodeToString
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ChatDto
import ru.dornevel.doska.data.OkDto
import ru.dornevel.doska.data.PriceBody

/**
 * Offers free help, then reloads the response so chat shows the server's state. If either call
 * throws, chat keeps its previous value.
 */
suspend fun sendPriceAndReload(model: AppModel, responseId: String, chat: MutableState<ChatDto?>, error: MutableState<String?>) {
    try {
        val api = model.api()
        val path = "/responses/$responseId/price"
        val body = PriceBody(free = true)
        api.req<OkDto>("POST", path, api.json.encodeToString(body))
        val loaded = model.api().apiGetResponse(responseId)

        chat.value = loaded
    } catch (e: ApiCallException) {
        error.value = e.message
    }
}
