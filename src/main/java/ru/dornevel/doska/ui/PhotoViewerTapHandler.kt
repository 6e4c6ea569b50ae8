/*
 * Detects taps and does nothing on a single tap, so no state changes.
 */
package ru.dornevel.doska.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal val PhotoViewerTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onTap = {})
}
