package ru.dornevel.doska.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException

private const val MAX_SIDE = 1600

/**
 * Reads the picked photo, scales it so its longer side is at most [MAX_SIDE] and writes it as JPEG
 * into a cache file. The caller deletes the file. An unreadable photo throws with no message, so
 * each caller shows its own text.
 */
fun compressOrderPhoto(context: Context, uri: Uri): File {
    val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException()
    val scale = MAX_SIDE.toFloat() / maxOf(source.width, source.height)
    val bitmap = if (scale < 1f) {
        Bitmap.createScaledBitmap(source, (source.width * scale).toInt(), (source.height * scale).toInt(), true)
    } else {
        source
    }
    val file = File.createTempFile("photo_", ".jpg", context.cacheDir)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
    return file
}
