/*
 * Posts the app's local notifications on three channels. The public entry points funnel into show,
 * which picks the channel and sound by NotificationKind, builds a tap intent into MainActivity and
 * posts under an id made from a per-kind base plus a string hash. The constructor creates the
 * channels, so each instance registers them before it posts anything. serviceNotification only
 * builds an ongoing low-priority notification and returns it for the caller to post.
 */
package ru.dornevel.doska.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import ru.dornevel.doska.MainActivity
import ru.dornevel.doska.R

class LocalNotifier(private val context: Context) {

    private val manager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        createChannels()
    }

    fun newOrder(title: String, body: String, orderId: String) {
        // The same order id always hashes to the same id, so a repeat for one order replaces its
        // earlier notification; for example, a hash of 5 gives 20005.
        show(
            kind = NotificationKind.NEW_ORDER,
            title = title,
            body = body,
            orderId = orderId,
            responseId = "",
            id = NEW_ORDER_BASE + orderId.hashCode(),
            playSound = true,
        )
    }

    fun chatOrStatus(
        title: String,
        body: String,
        orderId: String,
        responseId: String = "",
    ) {
        // Keyed by the response id when there is one, else by the order id, so one chat or order
        // keeps a single notification slot.
        show(
            kind = NotificationKind.CHAT_STATUS,
            title = title,
            body = body,
            orderId = orderId,
            responseId = responseId,
            id = CHAT_BASE + (responseId.ifBlank { orderId }).hashCode(),
            playSound = true,
        )
    }

    fun supportReply(title: String, body: String, ticketId: String) {
        // Uses the chat channel and sound, but passes openScreen so a tap opens support even
        // though no order or response id is given.
        show(
            kind = NotificationKind.CHAT_STATUS,
            title = title,
            body = body,
            orderId = "",
            responseId = "",
            id = SUPPORT_BASE + ticketId.hashCode(),
            playSound = true,
            ticketId = ticketId,
            openScreen = OPEN_SUPPORT,
        )
    }

    /**
     * Returns the notification without posting it; setOnlyAlertOnce keeps later updates under the
     * same id silent.
     */
    fun serviceNotification(title: String, body: String): Notification {
        return NotificationCompat.Builder(context, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(mainPendingIntent(NotificationKind.SERVICE))
            .build()
    }

    private fun show(
        kind: NotificationKind,
        title: String,
        body: String,
        orderId: String,
        responseId: String,
        id: Int,
        playSound: Boolean,
        ticketId: String = "",
        openScreen: String? = null,
    ) {
        val channelId = when (kind) {
            NotificationKind.NEW_ORDER -> CHANNEL_NEW_ORDERS
            NotificationKind.CHAT_STATUS -> CHANNEL_CHAT
            NotificationKind.SERVICE -> CHANNEL_SERVICE
        }
        // Each message kind has its own bundled sound; SERVICE has none, so show falls back to the
        // default sound for it.
        val soundUri = when (kind) {
            NotificationKind.NEW_ORDER -> soundUri(R.raw.doska_notify_order)
            NotificationKind.CHAT_STATUS -> soundUri(R.raw.doska_notify_chat)
            NotificationKind.SERVICE -> null
        }

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(
                mainPendingIntent(kind, orderId, responseId, ticketId, openScreen),
            )
            .setPriority(
                if (playSound) NotificationCompat.PRIORITY_HIGH
                else NotificationCompat.PRIORITY_DEFAULT,
            )
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)

        // These builder settings take effect only before Android 8; from 8 on, the channel
        // settings from createChannels govern. setDefaults(0) stops the defaults from overriding
        // the custom sound.
        if (playSound) {
            builder.setVibrate(longArrayOf(0, 110, 70, 130))
            if (soundUri != null) {
                builder.setSound(soundUri)
                builder.setDefaults(0)
            } else {
                builder.setDefaults(NotificationCompat.DEFAULT_SOUND)
            }
        }

        manager.notify(id, builder.build())
    }

    /**
     * Builds an android.resource URI from the package name and raw resource id, the form that both
     * channels and builders accept for bundled sounds.
     */
    private fun soundUri(resId: Int): Uri =
        Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.packageName + "/" + resId,
        )

    private fun notificationAudioAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    /**
     * The routing extra is openScreen when given, else the first non-blank of response, order and
     * ticket id; for example, an order id together with a response id yields chat.
     */
    private fun mainPendingIntent(
        kind: NotificationKind,
        orderId: String = "",
        responseId: String = "",
        ticketId: String = "",
        openScreen: String? = null,
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which then gets the intent
            // through onNewIntent instead of a new instance being started.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(
                EXTRA_OPEN,
                openScreen
                    ?: when {
                        responseId.isNotBlank() -> OPEN_CHAT
                        orderId.isNotBlank() -> OPEN_ORDER
                        ticketId.isNotBlank() -> OPEN_SUPPORT
                        else -> OPEN_HOME
                    },
            )
            if (orderId.isNotBlank()) putExtra(EXTRA_ORDER_ID, orderId)
            if (responseId.isNotBlank()) putExtra(EXTRA_RESPONSE_ID, responseId)
            if (ticketId.isNotBlank()) putExtra(EXTRA_TICKET_ID, ticketId)
            putExtra(EXTRA_KIND, kind.name)
        }
        // The request code varies with the kind and the ids, so each notification gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes extras when codes coincide, and a
        // mutability flag is required from Android 12.
        return PendingIntent.getActivity(
            context,
            kind.ordinal +
                orderId.hashCode() +
                responseId.hashCode() +
                ticketId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun createChannels() {
        // Channels exist only from Android 8; older versions take sound and vibration from the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val audioAttributes = notificationAudioAttributes()
        val orderSound = soundUri(R.raw.doska_notify_order)
        val chatSound = soundUri(R.raw.doska_notify_chat)

        // A channel's sound cannot change after creation, hence the new ids; removing the v1
        // channels drops their old settings from the system list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.deleteNotificationChannel("doska_new_orders_v1")
            manager.deleteNotificationChannel("doska_chat_v1")
        }

        val newOrders = NotificationChannel(
            CHANNEL_NEW_ORDERS,
            "Новые заказы",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Новые работы по вашим категориям"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 110, 70, 130)
            setSound(orderSound, audioAttributes)
        }
        // Both message channels are high importance, so they can sound and show as heads-up; they
        // differ only in vibration pattern and sound.
        val chatAndStatus = NotificationChannel(
            CHANNEL_CHAT,
            "Чат и статусы",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Сообщения и изменения по заказам"
            enableVibration(true)
            vibrationPattern = longArrayOf(0, 90, 60, 90)
            setSound(chatSound, audioAttributes)
        }
        // Low importance with the sound cleared keeps the background notification silent and
        // without a badge.
        val service = NotificationChannel(
            CHANNEL_SERVICE,
            "Слежение за заказами",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Фоновая работа приложения"
            setShowBadge(false)
            setSound(null, null)
        }
        // Creating an existing channel again only updates its name and description, so calling
        // this on every construction is allowed.
        manager.createNotificationChannel(newOrders)
        manager.createNotificationChannel(chatAndStatus)
        manager.createNotificationChannel(service)
    }

    companion object {
        // Каналы v1 удаляются в createChannels.
        const val CHANNEL_NEW_ORDERS = "doska_new_orders_v2"
        const val CHANNEL_CHAT = "doska_chat_v2"
        private const val CHANNEL_SERVICE = "doska_service_v1"

        const val EXTRA_OPEN = "open_screen"
        const val EXTRA_ORDER_ID = "order_id"
        const val EXTRA_RESPONSE_ID = "response_id"
        const val EXTRA_TICKET_ID = "ticket_id"
        const val OPEN_SUPPORT = "support"
        const val EXTRA_KIND = "notify_kind"

        /**
         * Values for EXTRA_OPEN that mainPendingIntent chooses when no explicit screen is passed.
         */
        const val OPEN_ORDER = "order"
        const val OPEN_CHAT = "chat"
        const val OPEN_HOME = "home"

        /**
         * Base ids spaced 10 000 apart, each added to a string hash in the public entry points.
         */
        private const val NEW_ORDER_BASE = 20_000
        private const val CHAT_BASE = 30_000
        private const val SUPPORT_BASE = 40_000
    }
}
