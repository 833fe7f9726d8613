/*
 * Upload progress callback: bytes sent, total length, finished flag.
 */
package app.download

fun interface ProgressListener {
    fun onProgress(bytesRead: Long,
                   contentLength: Long,
                   done: Boolean)   // 完成
}
