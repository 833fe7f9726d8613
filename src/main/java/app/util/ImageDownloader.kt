/*
 * Downloads a URL's content into one fixed file in the app cache directory and returns that file's
 * absolute path, or null on any error.
 */
package app.util

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL

/**
 * 图片下载
 */
class ImageDownloader   {
    /**
     * Marked suspend but blocks on network and file I/O on the caller's dispatcher; each call
     * overwrites the same cache.png.
     */
    suspend fun downloadToCache(urlString:String , context: Context):String?{
         try {
            val url = URL(urlString)

          val inStream : InputStream = url.openStream();

          val buffer = ByteArray(1024)

            var count:Int =0
          val outFilePath : File = File(context.cacheDir.absolutePath, "cache.png")

          val fileOutputStream: FileOutputStream = FileOutputStream(outFilePath)

            count = inStream.read(buffer)
            while (count != -1) {
                // Writes only the count bytes just read, so stale buffer data never reaches the
                // file.
                fileOutputStream.write(buffer, 0, count)
                count = inStream.read(buffer)
            }
             inStream.close()
             fileOutputStream.close()

          return outFilePath.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
