package app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Thumbnails, bitmap files and readable sizes.
 */
object BitmapUtils {
    val instance get() = this

    /**
     * Writes a JPEG thumbnail of the image at path, fitting within w x h, into the thumbs folder; its path, or null.
     */
    fun compressAndSave(path: String, w: Int, h: Int): String? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= w && bounds.outHeight / (sample * 2) >= h) sample *= 2
        val bitmap = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val scaled = scaleToFit(bitmap, w, h)
        return saveBitmapToCache("thumb_" + File(path).name.substringBeforeLast('.') + ".jpg", scaled)
    }

    /**
     * Saves bitmap as name in the thumbs folder; its path, or null.
     */
    fun saveBitmapToCache(name: String, bitmap: Bitmap): String? {
        val dir = File(MediaPaths.getThumbsPath())
        if (!dir.exists()) dir.mkdirs()
        val file = File(dir, name)
        return if (saveBitmap(file.absolutePath, bitmap)) file.absolutePath else null
    }

    /**
     * Writes bitmap to path, PNG for ".png" and JPEG otherwise.
     */
    fun saveBitmap(path: String, bitmap: Bitmap): Boolean {
        val format = if (path.endsWith(".png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        return try {
            FileOutputStream(path).use { bitmap.compress(format, 90, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The bitmap scaled down so its longer side is at most maxSide.
     */
    fun decodeSampled(bitmap: Bitmap, maxSide: Int): Bitmap = scaleToFit(bitmap, maxSide, maxSide)

    private fun scaleToFit(bitmap: Bitmap, w: Int, h: Int): Bitmap {
        val ratio = minOf(w.toFloat() / bitmap.width, h.toFloat() / bitmap.height)
        if (ratio >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * ratio).toInt()), maxOf(1, (bitmap.height * ratio).toInt()), true)
    }

    /**
     * Bytes as "512B", "1.5KB", "2.3MB" or "1.1GB".
     */
    fun formatSize(size: Long): String {
        val kb = 1024.0
        return when {
            size < kb -> "${size}B"
            size < kb * kb -> String.format(Locale.US, "%.1fKB", size / kb)
            size < kb * kb * kb -> String.format(Locale.US, "%.1fMB", size / kb / kb)
            else -> String.format(Locale.US, "%.1fGB", size / kb / kb / kb)
        }
    }
}
