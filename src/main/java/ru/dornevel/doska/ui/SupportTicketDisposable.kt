package ru.dornevel.doska.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import ru.dornevel.doska.notify.ActiveScreenTracker

// Clears the tracked open ticket when the screen leaves composition, unless another ticket took its place.
internal fun DisposableEffectScope.onSupportTicketDispose(ticketId: String): DisposableEffectResult =
    onDispose {
        // The next screen may set its id before this dispose runs; comparing keeps that id.
        if (ActiveScreenTracker.openSupportTicketId == ticketId) {
            ActiveScreenTracker.openSupportTicketId = null
        }
    }
