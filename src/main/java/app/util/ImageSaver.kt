/*
 * Writes Base64-encoded images to files and encodes strings to Base64. GIF data is stored byte for
 * byte, while other images are decoded to a Bitmap and recompressed as PNG or JPEG, chosen by the
 * path's extension.
 */
package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import java.io.FileOutputStream

object ImageSaver {
    val instance get() = this
    /**
     * Writes to the same qrcode.png in the cache directory, so each call replaces the previous
     * image.
     */
    fun saveQrCodeToCache(bmMsg: String, context: Context): String? {
        val file = File(context.cacheDir.absoluteFile, "qrcode.png")
        return saveBase64Image(bmMsg, file.absolutePath)
    }

    fun saveBase64Image(bmMsg: String, path: String): String? {
        // Decoding runs before the try, so malformed Base64 throws to the caller instead of
        // returning null.
        val bytes: ByteArray = Base64.decode(bmMsg, Base64.DEFAULT)

        try {


            val fos = FileOutputStream(path)

            // Bitmap cannot compress to GIF, so GIF bytes are written unchanged, which keeps any
            // animation.
            if (path.endsWith(".gif", ignoreCase = true)) {
                fos.write(bytes)
                fos.flush()
                fos.close()
                return path
            }
            // An undecodable payload gives a null bitmap, which fails at compress and returns null
            // after the file was already created.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val format = if (path.endsWith(
                    ".png",
                    ignoreCase = true
                )
            ) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            val out = bitmap.compress(format, 100, fos)
            fos.flush()
            fos.close()
            if (out) return path
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    fun encodeToBase64(string: String): String {
         // Bytes come from the platform default charset, and the DEFAULT flag inserts line breaks
         // into longer output.
         return  Base64.encodeToString(string.toByteArray(), Base64.DEFAULT)
    }
}
