package app.util

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

/**
 * Unpacks a zip archive into a folder.
 */
object ZipExtractor {
    /**
     * True when every entry was written under outDir; entries that would land outside it fail the whole unzip.
     */
    fun unzip(zipPath: String, outDir: String): Boolean {
        val root = File(outDir)
        return try {
            root.mkdirs()
            val rootPath = root.canonicalPath + File.separator
            ZipInputStream(File(zipPath).inputStream().buffered()).use { zip ->
                var entry = zip.nextEntry
                var any = false
                while (entry != null) {
                    val target = File(root, entry.name)
                    if (!target.canonicalPath.startsWith(rootPath)) return false
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        target.parentFile?.mkdirs()
                        FileOutputStream(target).use { zip.copyTo(it) }
                    }
                    any = true
                    entry = zip.nextEntry
                }
                any
            }
        } catch (e: Exception) {
            AppLogger.log("ZipExtractor", "unzip $zipPath: $e")
            false
        }
    }
}
