/*
 * Selects the channel, sound and tap-intent extras for each notification.
 */
package ru.dornevel.doska.notify

enum class NotificationKind {
    NEW_ORDER,
    CHAT_STATUS,
    SERVICE,
}
