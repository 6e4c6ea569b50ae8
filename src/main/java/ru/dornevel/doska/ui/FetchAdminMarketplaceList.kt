/*
 * Fetches admin marketplace ticket lists over HTTP and uses them to locate one user's ticket
 * again. fetchAdminMarketplaceList builds a request, adding auth when a token exists, and maps
 * non-success responses and I/O errors to ApiCallException. It then decodes the body as an
 * AdminMarketplaceList. adminMarketplaceUserPageReload calls it on the IO dispatcher inside a
 * launched coroutine and writes the outcome into the row and error states.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.AdminMarketplaceList
import ru.dornevel.doska.data.AdminMarketplaceRow
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody

internal suspend fun fetchAdminMarketplaceList(
    api: Api,
    path: String,
    method: String,
    body: String?,
): AdminMarketplaceList {
    // Network failures surface as a user-facing message.
    try {
        val b = Request.Builder().url(api.base() + path)
        if (!api.token.isNullOrBlank()) {
            b.header("Authorization", "Bearer ${api.token}")
        }
        // Any method other than "POST" is sent as GET. A POST with a null body sends "{}".
        if (method == "POST") {
            b.post((body ?: "{}").toRequestBody(api.media))
        } else {
            b.get()
        }
        val resp = api.http.newCall(b.build()).execute()
        return resp.use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                val msg = runCatching { api.json.decodeFromString<ErrorBody>(text).error }.getOrNull()
                throw ApiCallException(msg ?: "Ошибка ${it.code}", it.code)
            }
            api.json.decodeFromString<AdminMarketplaceList>(text)
        }
    } catch (e: ApiCallException) {
        throw e
    } catch (e: IOException) {
        throw ApiCallException("Служба не отвечает. Проверьте, что она запущена, а адрес верный.", 0)
    }
}

/** Перечитывает заявку человека: ищет её по спискам каждого статуса, затем без фильтра. */
internal fun adminMarketplaceUserPageReload(
    scope: CoroutineScope,
    model: AppModel,
    userId: String,
    row: MutableState<AdminMarketplaceRow?>,
    error: MutableState<String?>,
) {
    scope.launch {
        try {
            val api = model.api()
            var found: AdminMarketplaceRow? = null
            // The filters are tried in this order, and the loop stops at the first list that
            // contains the user. The empty filter adds no query string, so at most four requests
            // are made.
            for (statusFilter in listOf("pending", "approved", "rejected", "")) {
                val suffix = if (statusFilter.isEmpty()) "" else "?status=$statusFilter"
                val list = withContext(Dispatchers.IO) {
                    fetchAdminMarketplaceList(api, "/admin/marketplace-docs$suffix", "GET", null)
                }
                found = list.tickets.firstOrNull { it.userId == userId }
                if (found != null) break
            }
            row.value = found
            // If the user is missing from all four lists, row is cleared to null and a not-found
            // message is shown. An ApiCallException instead leaves row unchanged and stops the
            // remaining lookups.
            error.value = if (found == null) "Заявка не найдена" else null
        } catch (e: ApiCallException) {
            error.value = e.message
        }
    }
}
