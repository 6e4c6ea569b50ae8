/*
 * Builds a double-tap handler that writes into the scale and offset states the caller passes in,
 * so anything holding those states sees the change.
 */
package ru.dornevel.doska.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Double tap toggles between the original size and a 2.5x zoom.
internal fun photoViewerDoubleTapHandler(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(
        onDoubleTap = {
            if (scale.floatValue > 1.2f) {
                scale.floatValue = 1f
                offset.value = Offset.Zero
            } else {
                // The current offset is kept when zooming in.
                scale.floatValue = 2.5f
            }
        },
    )
}
