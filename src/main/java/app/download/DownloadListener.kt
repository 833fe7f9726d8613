package app.download

import java.io.File

/**
 * Callbacks for downloadResumable. Progress is the total number of bytes written so far, not the
 * size of the latest piece.
 */
interface DownloadListener {
    /**
     * 下载进度 当前已下载字节数
     */
    fun onProgress(progress: Long)

    /**
     * 下载完成 返回下载文件
     */
    fun onComplete(file: File)

    /**
     * 失败
     */
    fun onError()
}
