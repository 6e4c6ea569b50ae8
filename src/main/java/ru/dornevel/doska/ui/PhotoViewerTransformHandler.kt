package ru.dornevel.doska.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Pinch zoom is kept between 1x and 5x; at (almost) 1x the pan offset is reset.
internal fun photoViewerTransformHandler(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
): PointerInputEventHandler = PointerInputEventHandler {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        // Snaps values just above 1x, such as 1.005 after pinching out, to exactly 1x so no stale
        // pan remains.
        if (scale.floatValue <= 1.01f) {
            scale.floatValue = 1f
            offset.value = Offset.Zero
        } else {
            // Pan is added without dividing by the current scale.
            offset.value = offset.value + pan
        }
    }
}
