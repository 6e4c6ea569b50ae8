package ru.dornevel.doska.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.dornevel.doska.notify.ActiveScreenTracker

/** Убирает заказ из «открытых» при уходе с экрана (если это был именно он). */
internal class OpenOrderDisposable(private val orderId: String) : DisposableEffectResult {
    override fun dispose() {
        // Cleared only if it still holds this order, so a newer screen's id is kept.
        if (ActiveScreenTracker.openOrderId == orderId) ActiveScreenTracker.openOrderId = null
    }
}
