package app.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream

/**
 * Fallback for Downloads documents without a file path: the content is copied into a cache folder.
 */
object DownloadsHelper {
    class Download(val name: String, val input: InputStream)

    private val paths = HashMap<String, String>()

    fun findDownloadFile(context: Context, uri: Uri): Download? {
        return try {
            val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            } ?: uri.lastPathSegment ?: return null
            context.contentResolver.openInputStream(uri)?.let { Download(name, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun cacheDir(context: Context): File = File(context.externalCacheDir ?: context.cacheDir, "downloads")

    /**
     * Copies the download into dir under its own name (a name that leaves dir is refused).
     */
    fun merge(download: Download?, dir: File): File? {
        download ?: return null
        return download.input.use { input ->
            dir.mkdirs()
            val file = File(dir, File(download.name).name)
            if (file.canonicalFile.parentFile != dir.canonicalFile) return null
            file.outputStream().use { input.copyTo(it) }
            file
        }
    }

    fun recordPath(context: Context, uri: Uri, path: String) {
        paths[uri.toString()] = path
    }
}
