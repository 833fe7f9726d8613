/*
 * Appends lines to a text file in a folder under the external storage root, creating the folder as
 * needed and silently ignoring any write failure.
 */
package app.util

import android.os.Environment
import java.io.File

object TigaseLog {
    val downloadSuffix = File.separator + "download_tigase" + File.separator
    val downloadDir = Environment.getExternalStorageDirectory().absolutePath + downloadSuffix
    val logPath = downloadDir + "log_tigase.txt"

    fun log(message: String) {
        try {
            File(logPath).apply { parentFile?.mkdirs() }.appendText(message + "\n")
        } catch (e: Exception) {
        }
    }
}
