// Stand-in for androidx.core.app.NotificationCompat (androidx.core, an Android library no reachable
// registry serves): the builder members LocalNotifier calls, handing on to android.app.Notification.Builder.
@file:Suppress("DEPRECATION")

package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.net.Uri

object NotificationCompat {
    const val PRIORITY_DEFAULT = 0
    const val PRIORITY_LOW = -1
    const val PRIORITY_HIGH = 1
    const val CATEGORY_MESSAGE = "msg"
    const val CATEGORY_SERVICE = "service"
    const val DEFAULT_SOUND = 1

    class Builder(context: Context, channelId: String) {
        /**
         * The framework builder taking a channel id exists only from API 26, whereas the real
         * compat builder also works on older releases.
         */
        private val b = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { b.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { b.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { b.setContentText(text) }
        /**
         * Only BigTextStyle is accepted here; the real builder takes any NotificationCompat.Style.
         */
        fun setStyle(style: BigTextStyle) = apply { b.setStyle(style.style) }
        fun setAutoCancel(autoCancel: Boolean) = apply { b.setAutoCancel(autoCancel) }
        fun setContentIntent(intent: PendingIntent?) = apply { b.setContentIntent(intent) }
        fun setPriority(priority: Int) = apply { b.setPriority(priority) }
        fun setCategory(category: String?) = apply { b.setCategory(category) }
        fun setVibrate(pattern: LongArray?) = apply { b.setVibrate(pattern) }
        fun setSound(sound: Uri?) = apply { b.setSound(sound) }
        fun setDefaults(defaults: Int) = apply { b.setDefaults(defaults) }
        fun setOngoing(ongoing: Boolean) = apply { b.setOngoing(ongoing) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { b.setOnlyAlertOnce(onlyAlertOnce) }
        fun build(): Notification = b.build()
    }

    class BigTextStyle {
        internal val style = Notification.BigTextStyle()

        fun bigText(text: CharSequence?) = apply { style.bigText(text) }
    }
}
