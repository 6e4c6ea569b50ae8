/*
 * Shows order and chat photos as thumbnails and opens them in a full-screen viewer. Each thumbnail
 * downloads its image bytes through the app model's API and decodes them into a bitmap.
 * OrderPhotoStrip and ChatPhotoBubble build media paths, render an OrderPhotoThumb for each one,
 * and keep a small remembered state; when that state is set, they show PhotoViewerDialog with a
 * list of paths and a start index. The thumb and the viewer each make their own downloadBytes call
 * in a LaunchedEffect keyed by path. The viewer keeps zoom, pan and the current index in
 * remembered state, and resets zoom and pan whenever the path changes.
 */
package ru.dornevel.doska.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.dornevel.doska.AppModel
import ru.dornevel.doska.data.ApiCallException

@Composable
fun OrderPhotoStrip(model: AppModel, photoIds: List<String>) {
    // An empty list returns before any state is remembered, so nothing is composed and no viewer
    // can open.
    if (photoIds.isEmpty()) return
    // Null means the viewer is closed; otherwise it holds the position in photoIds of the thumb
    // that was tapped.
    val selectedIndex = remember { mutableStateOf<Int?>(null) }
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The forEachIndexed index goes to the viewer, so tapping the third thumb (index 2) opens
        // the viewer on that photo, with the counter reading "3 / n".
        photoIds.forEachIndexed { index, photoId ->
            OrderPhotoThumb(
                model,
                "/media/orders/photos/$photoId",
                onOpen = { selectedIndex.value = index }
            )
        }
    }
    // The paths are rebuilt from the same photoIds in the same order, so idx points at the same
    // photo that was tapped.
    selectedIndex.value?.let { idx ->
        PhotoViewerDialog(
            model,
            paths = photoIds.map { "/media/orders/photos/$it" },
            startIndex = idx,
            onDismiss = { selectedIndex.value = null }
        )
    }
}

@Composable
fun ChatPhotoBubble(
    model: AppModel,
    messageId: String,
    mine: Boolean,
    onLongPress: (() -> Unit)? = null
) {
    val viewerOpen = remember { mutableStateOf(false) }
    val path = "/media/messages/$messageId/image"
    val align = Alignment.TopStart
    Box(
        Modifier.pointerInput(messageId) {
            if (onLongPress != null) {
                detectTapGestures(onLongPress = { onLongPress() })
            }
        },
        contentAlignment = align
    ) {
        // This uses a 180 dp thumb instead of the default 120 dp.
        OrderPhotoThumb(model, path, sizeDp = 180, onOpen = { viewerOpen.value = true })
    }
    if (viewerOpen.value) {
        // A one-element list means paths.size > 1 is false, so the viewer shows no counter and no
        // arrows.
        PhotoViewerDialog(model, paths = listOf(path), startIndex = 0, onDismiss = { viewerOpen.value = false })
    }
}

@Composable
fun OrderPhotoThumb(
    model: AppModel,
    path: String,
    sizeDp: Int = 120,
    onOpen: (() -> Unit)? = null
) {
    // Keying remember on path resets both bitmap and failed when the path changes, so a new path
    // starts in the loading state.
    val bitmap = remember(path) { mutableStateOf<ImageBitmap?>(null) }
    val failed = remember(path) { mutableStateOf(false) }
    // The coroutine is cancelled and restarted when path changes. Only ApiCallException is caught
    // here.
    LaunchedEffect(path) {
        try {
            val bytes = model.api().downloadBytes(path)
            // decodeByteArray returns null for bytes it cannot decode as an image. In that case
            // the bitmap stays null and failed is set, so "Нет фото" is shown.
            val loaded = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            bitmap.value = loaded?.asImageBitmap()
            if (loaded == null) failed.value = true
        } catch (_: ApiCallException) {
            failed.value = true
        }
    }
    val baseModifier = Modifier
        .width(sizeDp.dp)
        .height(sizeDp.dp)
        .clip(RoundedCornerShape(14.dp))
    // The thumb accepts taps only when onOpen is given and the bitmap has loaded, so thumbs that
    // are still loading or have failed ignore taps.
    val clickable = if (onOpen != null && bitmap.value != null) {
        baseModifier.clickable(onClick = onOpen)
    } else {
        baseModifier
    }
    // There are three states: the bitmap once loaded, the failure text, and a spinner while
    // neither has happened.
    Box(clickable, contentAlignment = Alignment.Center) {
        val current = bitmap.value
        if (current != null) {
            Image(
                bitmap = current,
                contentDescription = "Фото",
                modifier = Modifier.size(sizeDp.dp),
                contentScale = ContentScale.Crop
            )
        } else if (failed.value) {
            Text("Нет фото", color = muted)
        } else {
            CircularProgressIndicator(Modifier.size(28.dp), strokeWidth = 2.dp)
        }
    }
}

@Composable
fun PhotoViewerDialog(
    model: AppModel,
    paths: List<String>,
    startIndex: Int,
    onDismiss: () -> Unit
) {
    // This guard is needed because coerceIn(0, lastIndex) would throw for an empty list, where
    // lastIndex is -1.
    if (paths.isEmpty()) return
    // The start index is clamped: with 3 paths, a startIndex of 5 becomes 2 and -1 becomes 0.
    // Because remember has no key, a later change to startIndex is ignored while the dialog stays
    // composed.
    val currentIndex = remember { mutableIntStateOf(startIndex.coerceIn(0, paths.lastIndex)) }
    val zoom = remember { mutableFloatStateOf(1f) }
    val pan = remember { mutableStateOf(Offset.Zero) }
    val bitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    val failed = remember { mutableStateOf(false) }
    // The path is recomputed on each composition from the index. The arrow clicks change the
    // index, which changes path and restarts the effect below.
    val path = paths[currentIndex.intValue]

    // Clearing the old bitmap and transform first means the previous photo and its zoom are never
    // shown under the new index while the next one loads.
    LaunchedEffect(path) {
        bitmap.value = null
        failed.value = false
        zoom.value = 1f
        pan.value = Offset.Zero
        try {
            val bytes = model.api().downloadBytes(path)
            val loaded = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            bitmap.value = loaded?.asImageBitmap()
            if (loaded == null) failed.value = true
        } catch (_: ApiCallException) {
            failed.value = true
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The empty tap handler consumes taps on the backdrop, so they do nothing. The viewer
        // closes through the close button or the dialog's own dismiss request.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.94f))
                .pointerInput(Unit) { detectTapGestures { /* swallow */ } },
            contentAlignment = Alignment.TopStart
        ) {
            BoxWithConstraints(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                val current = bitmap.value
                if (current != null) {
                    // graphicsLayer scales the padded image. Pinch factors multiply, with no
                    // bounds, so a zoom of 1 followed by pinches of 1.5 and then 1.2 gives 1.8. A
                    // double tap sets zoom to 1 when it is above 1 and to 2 otherwise, so 1.8
                    // becomes 1 and 0.7 becomes 2. Both detectors are keyed on path, so they
                    // restart for each new photo.
                    Image(
                        bitmap = current,
                        contentDescription = "Фото крупно",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp)
                            .graphicsLayer(
                                scaleX = zoom.value,
                                scaleY = zoom.value,
                                translationX = pan.value.x,
                                translationY = pan.value.y
                            )
                            .pointerInput(path) {
                                // pinch to scale, drag to move
                                detectTransformGestures { _, panChange, zoomChange, _ ->
                                    zoom.value = zoom.value * zoomChange
                                    // The pan is added in raw pointer pixels, whatever the current
                                    // zoom.
                                    pan.value = pan.value + panChange
                                }
                            }
                            .pointerInput(path) {
                                // double tap toggles between enlarged and original size
                                detectTapGestures(onDoubleTap = {
                                    zoom.value = if (zoom.value > 1f) 1f else 2f
                                    pan.value = Offset.Zero
                                })
                            },
                        contentScale = ContentScale.Fit
                    )
                } else if (failed.value) {
                    Text("Не удалось открыть фото", color = Color.White)
                } else {
                    CircularProgressIndicator(color = Color.White)
                }
            }

            // The close button calls the same onDismiss as the dialog's dismiss request. The outer
            // padding places the button, and the inner padding widens the clickable area.
            Text(
                "Закрыть",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(20.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.White.copy(alpha = 0.18f))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge
            )

            // The counter and the arrows appear only when there is more than one photo.
            if (paths.size > 1) {
                Text(
                    "${currentIndex.intValue + 1} / ${paths.size}",
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 24.dp),
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // Each arrow is shown only when a move in that direction is possible, which keeps
                // currentIndex within 0..lastIndex.
                if (currentIndex.intValue > 0) {
                    Text(
                        "‹",
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .padding(12.dp)
                            .clickable {
                                // Decrementing changes path, and the effect then resets the view
                                // and loads the previous photo.
                                currentIndex.intValue--
                            }
                            .padding(8.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.headlineLarge
                    )
                }
                if (currentIndex.intValue < paths.lastIndex) {
                    Text(
                        "›",
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(12.dp)
                            .clickable {
                                // Incrementing moves to the next photo through the same path-keyed
                                // reload.
                                currentIndex.intValue++
                            }
                            .padding(8.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.headlineLarge
                    )
                }
            }

            // The gesture hint is shown in every state, including while loading and after a
            // failure.
            Text(
                "Щипок — масштаб, двойной тап — увеличить",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 28.dp),
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
