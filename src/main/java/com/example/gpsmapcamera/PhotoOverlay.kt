package com.example.gpsmapcamera

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.location.Geocoder
import android.location.Location
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val GALLERY_FOLDER = "YakiCameraGps"

class ExactLocationOverlay(val place: String, val fullAddress: String) {
    fun toDisplayLines(): List<String> = listOf(place, fullAddress).filter { it.isNotBlank() }.distinct()
}

// Runs off the main thread: Geocoder blocks while it looks the address up
fun resolveExactLocationOverlay(context: Context, location: Location): ExactLocationOverlay? {
    if (!Geocoder.isPresent()) return null
    return runCatching {
        @Suppress("DEPRECATION")
        val address = Geocoder(context, Locale.getDefault())
            .getFromLocation(location.latitude, location.longitude, 1)
            ?.firstOrNull() ?: return null
        ExactLocationOverlay(
            place = listOfNotNull(address.locality, address.adminArea, address.countryName).joinToString(", "),
            fullAddress = address.getAddressLine(0).orEmpty()
        )
    }.getOrNull()
}

// Stands in for the map snapshot while the map view has no size to draw
fun createFallbackMapBitmap(location: Location): Bitmap {
    val size = 480
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(38, 50, 56))
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    canvas.drawCircle(size / 2f, size * 0.42f, size * 0.06f, paint)
    paint.color = Color.WHITE
    paint.textSize = size * 0.06f
    paint.textAlign = Paint.Align.CENTER
    canvas.drawText(formatCoordinates(location), size / 2f, size * 0.62f, paint)
    return bitmap
}

fun composePhotoWithMapOverlay(
    photoFile: File,
    mapBitmap: Bitmap,
    location: Location,
    lines: List<String>
): Bitmap {
    val captured = BitmapFactory.decodeFile(photoFile.absolutePath)
        ?: throw IOException("Cannot decode ${photoFile.name}")
    val rotation = when (ExifInterface(photoFile.absolutePath)
        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
        else -> 0f
    }
    val upright = Bitmap.createBitmap(
        captured, 0, 0, captured.width, captured.height, Matrix().apply { postRotate(rotation) }, true
    )
    val photo = upright.copy(Bitmap.Config.ARGB_8888, true)
    upright.recycle()
    captured.recycle()

    val canvas = Canvas(photo)
    val panelHeight = photo.height / 4f
    val panelTop = photo.height - panelHeight
    val margin = panelHeight * 0.08f
    canvas.drawRect(0f, panelTop, photo.width.toFloat(), photo.height.toFloat(), Paint().apply {
        color = Color.argb(170, 0, 0, 0)
    })
    val mapSize = panelHeight - 2 * margin
    val mapRect = RectF(margin, panelTop + margin, margin + mapSize, panelTop + margin + mapSize)
    canvas.drawBitmap(mapBitmap, null, mapRect, Paint(Paint.FILTER_BITMAP_FLAG))

    val textLines = lines + listOf(
        formatCoordinates(location),
        "±${location.accuracy.toInt()} m",
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(location.time))
    )
    val lineHeight = mapSize / textLines.size
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = lineHeight * 0.8f
    }
    textLines.forEachIndexed { index, line ->
        canvas.drawText(line, mapRect.right + margin, mapRect.top + lineHeight * (index + 0.8f), textPaint)
    }
    return photo
}

fun saveBitmapToGallery(context: Context, bitmap: Bitmap): Uri {
    val resolver = context.contentResolver
    val fileName = "GPS_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())}.jpg"
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        @Suppress("DEPRECATION")
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), GALLERY_FOLDER)
        val file = File(folder.apply { mkdirs() }, fileName)
        file.outputStream().use { writeJpeg(bitmap, it) }
        @Suppress("DEPRECATION")
        values.put(MediaStore.Images.Media.DATA, file.absolutePath)
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("MediaStore refused $fileName")
    }

    values.put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/$GALLERY_FOLDER/")
    values.put(MediaStore.Images.Media.IS_PENDING, 1)
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException("MediaStore refused $fileName")
    resolver.openOutputStream(uri)?.use { writeJpeg(bitmap, it) }
        ?: throw IOException("Cannot write $uri")
    values.clear()
    values.put(MediaStore.Images.Media.IS_PENDING, 0)
    resolver.update(uri, values, null, null)
    return uri
}

private fun writeJpeg(bitmap: Bitmap, output: java.io.OutputStream) {
    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)) throw IOException("JPEG encoding failed")
}

private fun formatCoordinates(location: Location): String =
    String.format(Locale.US, "%.6f, %.6f", location.latitude, location.longitude)
