/*
 * Sends a reject decision, with a trimmed note, for one user's marketplace documents, then reloads
 * that user's row. The busy flag is raised before the work and lowered in finally. Only the
 * request and response handling run on the IO dispatcher. Server errors and I/O failures are both
 * turned into ApiCallException, and its message is written to error instead of being thrown to the
 * caller.
 */
package ru.dornevel.doska.ui

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.AdminMarketplaceRow
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.DecideBody
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.OkDto

private suspend fun rejectMarketplaceUser(
  model: AppModel,
  userId: String,
  busy: MutableState<Boolean>,
  note: MutableState<String>,
  scope: CoroutineScope,
  row: MutableState<AdminMarketplaceRow?>,
  error: MutableState<String?>,
) {
  busy.value = true
  try {
    val api = model.api()
    val path = "/admin/marketplace-docs/${userId}"
    // The note is read once, at call time, and trimmed, so whitespace-only input is sent as an
    // empty string.
    val body = DecideBody(approve = false, note = note.value.trim())
    val payload = api.json.encodeToString(DecideBody.serializer(), body)
    withContext(Dispatchers.IO) {
      try {
        val builder = Request.Builder().url(api.base() + path)
        // The Authorization header is skipped when the token is null or blank.
        if (!api.token.isNullOrBlank()) {
          builder.header("Authorization", "Bearer " + api.token)
        }
        builder.post(payload.toRequestBody(api.media))
        api.http.newCall(builder.build()).execute().use { response ->
          val text = response.body?.string() ?: ""
          if (!response.isSuccessful) {
            // Prefer the server's error text, fall back to the HTTP status
            val message = runCatching {
              api.json.decodeFromString(ErrorBody.serializer(), text).error
            }.getOrNull()
            // If the server gave no readable error text, the message is the fallback prefix plus
            // the status code, e.g. 500.
            throw ApiCallException(message ?: "\u041e\u0448\u0438\u0431\u043a\u0430 " + response.code, response.code)
          }
          // The result is thrown away; parsing only insists that a 2xx body matches OkDto.
          api.json.decodeFromString(OkDto.serializer(), text)
        }
      } catch (e: ApiCallException) {
        // This branch lets an ApiCallException from inside the block reach the outer handler
        // unchanged.
        throw e
      } catch (e: IOException) {
        // The status 0 separates a connection failure from a real HTTP error code.
        throw ApiCallException(
          "\u0421\u043b\u0443\u0436\u0431\u0430 \u043d\u0435 \u043e\u0442\u0432\u0435\u0447\u0430\u0435\u0442. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435, \u0447\u0442\u043e \u043e\u043d\u0430 \u0437\u0430\u043f\u0443\u0449\u0435\u043d\u0430, \u0430 \u0430\u0434\u0440\u0435\u0441 \u0432\u0435\u0440\u043d\u044b\u0439.",
          0,
        )
      }
    }
    // The row is refreshed only after a successful reject.
    adminMarketplaceUserPageReload(scope, model, userId, row, error)
  } catch (e: ApiCallException) {
    // Failures end here as a message in error; the finally block still clears busy.
    error.value = e.message
  } finally {
    busy.value = false
  }
}
