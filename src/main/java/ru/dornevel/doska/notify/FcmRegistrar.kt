package ru.dornevel.doska.notify

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import ru.dornevel.doska.data.Api
import ru.dornevel.doska.data.DeviceTokenBody
import ru.dornevel.doska.data.Store

/** Регистрация FCM-токена устройства на бекенде + флаг в настройках. */
object FcmRegistrar {

    /** Берёт текущий токен FCM и регистрирует его, если есть сессия. Best-effort, без сессии ничего не делает. */
    suspend fun sync(context: Context) {
        val store = Store(context.applicationContext)
        val token = store.token() ?: return                       // нужна сессия для регистрации
        // Any failure to fetch the FCM token ends the sync silently, the same as having no token.
        val fcm = runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull() ?: return
        uploadToken(context.applicationContext, fcm, token)
    }

    /** Отправляет полученный/обновлённый FCM-токен на бекенд и выставляет флаг "включено". Вызов вне сессии — no-op. */
    suspend fun uploadToken(context: Context, fcmToken: String, authToken: String? = null) {
        val store = Store(context.applicationContext)
        // An explicit auth token wins over the stored session. With neither, nothing is sent.
        val token = authToken ?: store.token() ?: return
        val notifyNewOrders = store.notifyNewOrders()
        // ошибки сети и сохранения не пробрасываются
        runCatching {
            Api(store.baseUrl(), token).post(
                "/notify/token",
                DeviceTokenBody(fcmToken, notifyNewOrders),
            )
            // Reached only if the post returned without throwing, so a failed upload leaves the
            // registered flag and the stored FCM token unchanged.
            store.setFcmRegistered(true)
            store.setFcmToken(fcmToken)
            WatchController.sync(context)
        }
    }

    /** Отвязывает текущий FCM-токен и сбрасывает флаг. Best-effort, без сессии запрос не отправляется. */
    suspend fun clear(context: Context) {
        val store = Store(context.applicationContext)
        val token = store.token()
        val previous = store.fcmToken()
        if (token != null) {
            runCatching {
                Api(store.baseUrl(), token).post(
                    "/notify/token/clear",
                    DeviceTokenBody(previous ?: "", store.notifyNewOrders()),
                )
            }
        }
        // Local state is reset even when there is no session or the request failed.
        store.setFcmRegistered(false)
        store.setFcmToken(null)
    }
}
