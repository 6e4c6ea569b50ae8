/*
 * Keeps the foreground watch service running only while it is needed. sync checks the stored
 * session and push registration first. It then fetches a watch snapshot from the server on the IO
 * dispatcher and hands it to WatchRules to choose start or stop. Any failure of that fetch ends
 * sync without touching the service.
 */
package ru.dornevel.doska.notify

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import okhttp3.Request
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.ApiCallException
import ru.dornevel.doska.data.ErrorBody
import ru.dornevel.doska.data.Store
import ru.dornevel.doska.data.WatchSnapshot

object WatchController {
    fun start(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, WatchService::class.java))
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, WatchService::class.java))
        // A full stop also wipes saved notification state, unlike the plain stopService calls in
        // sync.
        NotificationStateStore(context).clearAll()
    }

    suspend fun sync(context: Context) {
        val store = Store(context.applicationContext)
        val session = store.token()
        // No session means signed out, so the full stop path runs and stored notification state is
        // cleared too.
        if (session.isNullOrBlank()) {
            stop(context)
            return
        }
        // With push registration the service is not needed; it is stopped here but notification
        // state is kept.
        if (store.fcmRegistered()) {
            context.stopService(Intent(context, WatchService::class.java))
            return
        }

        // runCatching swallows both kinds of ApiCallException, so a failed fetch returns early and
        // the service keeps whatever state it already has.
        val snapshot = runCatching {
            val api = Api(store.baseUrl(), session)
            withContext(Dispatchers.IO) {
                val path = "/notify/watch"
                try {
                    val builder = Request.Builder().url(api.base() + path)
                    if (!api.token.isNullOrBlank()) {
                        builder.header("Authorization", "Bearer ${api.token}")
                    }
                    builder.get()
                    api.http.newCall(builder.build()).execute().use { response ->
                        val text = response.body?.string() ?: ""
                        if (!response.isSuccessful) {
                            // Prefer the server's error message, fall back to the status code
                            val message = runCatching {
                                api.json.decodeFromString<ErrorBody>(text).error
                            }.getOrNull() ?: "Ошибка ${response.code}"
                            throw ApiCallException(message, response.code)
                        }
                        api.json.decodeFromString<WatchSnapshot>(text)
                    }
                } catch (e: ApiCallException) {
                    // Rethrown as-is so the IOException branch below never rewraps an HTTP error.
                    throw e
                } catch (e: IOException) {
                    throw ApiCallException(
                        "Служба не отвечает. Проверьте, что она запущена, а адрес верный.",
                        0
                    )
                }
            }
        }.getOrNull() ?: return

        val notifyNewOrders = store.notifyNewOrders()
        if (WatchRules.shouldWatch(snapshot, notifyNewOrders)) start(context)
        else context.stopService(Intent(context, WatchService::class.java))
    }
}
