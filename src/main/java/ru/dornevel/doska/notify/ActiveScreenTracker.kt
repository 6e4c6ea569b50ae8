package ru.dornevel.doska.notify

/** Какой экран пользователь открыл — чтобы не дублировать уведомление. */
object ActiveScreenTracker {
    /**
     * Set while a screen shows that item; null when none is open.
     */
    @Volatile var openOrderId: String? = null
    @Volatile var openResponseId: String? = null
    @Volatile var openSupportTicketId: String? = null
}
