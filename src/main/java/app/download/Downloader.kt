/*
 * Runs blocking HTTP transfers that address a byte range through position and size query
 * parameters. downloadResumable recreates an empty target file and requests from the current
 * position until the known length is reached. It writes each response body at that offset, reports
 * to a DownloadListener and allows five attempts per request. uploadFile does the reverse: it
 * reads the file slice by slice with readChunk and PUTs each slice wrapped in a
 * ChunkedRequestBody, allowing three attempts per slice. It reports the running total to a
 * ProgressListener.
 */
package app.download

import android.os.Environment
import app.util.AppConfig
import app.util.AppLogger
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.SocketTimeoutException
import o.a.b.a.a0.c.t.a.a_2
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

object Downloader {

    /**
     * @param url         下载连接
     */
    fun requestAsync(url: String, callback: g.h.a.d.c_2?) {

        g.h.a.a.a(url).execute(callback)
    }

    /**
     * @param url         下载连接
     * @param fileName    储存名字
     * @param listener    下载监听
     */
    fun downloadResumable(
        url: String,
        length: Long?,
        fileName: String,
        listener: DownloadListener
    ) {
        // position is both the next byte to request and the count of bytes written so far.
        var position: Long = 0
        // A null or zero length means the total is unknown; Content-Range may replace it below.
        var length = length
        var rangeUrl = url
        val dirPath = Environment.getExternalStorageDirectory().absolutePath + g.h.a.e.b.d
        val file = File(dirPath)
        if (!file.exists()) {
            file.mkdirs()
        }

        val targetFile = File(dirPath, fileName)
        // No name, nothing to write to.
        if (fileName.isEmpty()) return listener.onError()

        // Any earlier copy is discarded, so each call starts writing from byte zero. Resuming only
        // covers responses that break off during this call.
        if (targetFile.exists()) {
            targetFile.delete()
            targetFile.createNewFile()
        } else {
            targetFile.createNewFile()
        }
        // The loop runs until position reaches length. A length of 0 keeps it going until the
        // zero-length completion return below.
        while (length == 0L || length!! > position) {

            // j counts failed attempts for the current position; the fifth failure reports onError
            // and returns.
            var j = 0
            while (j < 5) {

                // size carries the whole length, not the bytes still missing, e.g.
                // position=81920&size=1048576.
                rangeUrl = url+"?position="+position+"&size="+length

                val builder = Request.Builder()

                builder.url(rangeUrl)
                builder.get()
                var response: Response? = null

                try {
                    val okHttpClient = g.h.a.a.h()

                    response = okHttpClient.i().newCall(builder.build()).execute()

                    if (response.isSuccessful) {

                        // From a header like "bytes 0-99/1000", the part after '/' gives a total
                        // of 1000, which becomes the new length.
                        val contentRange = response.header("Content-Range")
                        if (contentRange != null && contentRange.contains("/")) {
                            val arr = contentRange.split("/")
                            if (arr.size >= 2) {
                                val total = arr[1].toLong()

                                if (length == null || total != length) {
                                    length = total
                                }
                            }
                        }
                    } else {

                        // A non-success status closes the response and waits 50 ms before retrying
                        // the same position.
                        response.close()
                        j++
                        if (j < 5) {
                            AppLogger.logger.log("重试第" + j + "次")
                            Thread.sleep(50)
                            continue
                        } else {
                            AppLogger.logger.log("下载结果：$targetFile:失败")
                            listener.onError()

                            return
                        }
                    }

                    // passStart marks where this response began, so the code can tell a pass that
                    // wrote bytes from an empty one.
                    val passStart = position
                    try {
                        val inputStream = response.body?.byteStream()
                        // The file is reopened per response and positioned at position, so new
                        // bytes follow those written by earlier responses.
                        val accessFile = RandomAccessFile(targetFile, "rw")
                        accessFile.use {
                        accessFile.seek(position)

                        val buf = ByteArray(1024 * 80)
                        var read: Int
                        read = inputStream?.read(buf) ?: -1

                        while (read != -1) {
                            accessFile.write(buf, 0, read)
                            position += read.toLong()

                            read = inputStream?.read(buf)?:-1

                            // Each buffer write reports onProgress unless position now equals
                            // length exactly, which reports onComplete. With length 1000 and reads
                            // of 600 then 400, this gives onProgress(600), then onComplete.
                            if (length == null || position != length) {

                                listener.onProgress(position)
                            } else {


                                listener.onComplete(targetFile)


                            }
                        }

                        }
                        response.close()
                        // Size unknown and no Content-Range: the body was the whole file.
                        if (length == 0L) return listener.onComplete(targetFile)
                        // An empty body while bytes are still missing is a failed attempt.
                        if (position == passStart) throw IOException("empty body")
                        // This leaves the retry loop; the outer loop then decides whether bytes
                        // are still missing.
                        break
                    } catch (e: Exception) {
                        // 读取失败时重试计数归零 (only when this pass wrote something)
                        if (position > passStart) j = 0
                    }

                } catch (e: Exception) {
                }

                // Reached after either catch. A pass that wrote bytes had j reset to 0, so after
                // this increment it restarts at 1.
                response?.close()
                j++
                if (j < 5) {
                    AppLogger.logger.log("重试第" + j + "次")
                    Thread.sleep(50)
                } else {
                    listener.onError()

                    AppLogger.logger.log("下载结果：$file:失败")
                    return
                }
            }

        }

    }

    /**
     * Returns null on a socket timeout or any other I/O failure.
     */
    fun getResponse(url: String): Response?{
        // Exceptions other than IOException are not caught here and reach the caller.
        try {

            return g.h.a.a.a(url).execute()

        } catch (e: IOException) {
            e.printStackTrace()

            return null
        }


    }

    /**
     * Reads up to size bytes starting at position. It returns null at end of file or on an
     * IOException, and a shorter array when fewer bytes remain. For example, a 1,200,000-byte file
     * read at 1,048,576 with size 524,288 yields 151,424 bytes.
     */
    private fun readChunk(position: Long, file: File, size: Int): ByteArray? {
        var raf: RandomAccessFile? = null

        var chunk: ByteArray? = ByteArray(size)

        try {
            raf = RandomAccessFile(file, "r")
            raf.seek(position)


            val read = raf.read(chunk!!)

            if (read == -1) {
                chunk = null
            } else if (read != chunk.size) {

                val data = ByteArray(read)
                System.arraycopy(chunk, 0, data, 0, read)
                chunk = data
            }
        } catch (e: IOException) {

            e.printStackTrace()
            return null

        } finally {

            try {
                // A failure to close is ignored so the chunk already read is still returned.
                raf?.close()
            } catch (e: IOException) {

            }

        }


        return chunk

    }


    /**
     * Uploads the file in chunks of 512 KiB, with three attempts per chunk. Returns false as soon
     * as one chunk fails all three, or cannot be read from the file.
     */
    fun uploadFile(slot: a_2, contentType: String, file: File, listener: ProgressListener?): Boolean {
        // A file smaller than 512 KiB is sent as one slice. An empty file gives chunkSize 0, the
        // loop never runs, and the method returns true.
        var chunkSize = 512 * 1024
        var uploaded:Long =0

        if (file.length() < chunkSize) {
            chunkSize = file.length().toInt()
        }

        while (uploaded < file!!.length()) {

            var chunk:ByteArray? = null

            for (j in 0..2) {
                var response: Response? = null

                val builder = Request.Builder()

                val headers = slot.b()

                for (headerName in headers.keys) {
                    val headerValue = headers[headerName]!!
                    builder.addHeader(headerName, headerValue)

                }

                val config = AppConfig.instance

                // The port part comes from index 2 after splitting slot.c() on ':'; fewer than
                // three fields throws.
                val uploadAddress = config.protocol+config.host+":"+slot.c().split(":")[2]

                // size is always chunkSize, even for a shorter final slice; the body itself
                // carries the real slice length.
                val url = uploadAddress + "?position=" + uploaded + "&size=" + chunkSize

                builder.url(url)

                // The whole-file body is used only to supply the content type to
                // ChunkedRequestBody.
                val requestBody: RequestBody = file.asRequestBody(contentType.toMediaType())

                // The slice is read again on every attempt, and a read failure ends the upload
                // with false.
                chunk = readChunk(uploaded, file, chunkSize) ?: return false

                builder.put(ChunkedRequestBody(requestBody, chunk))


                    try {
                        val okHttpClient = g.h.a.a.h()

                        response = okHttpClient.i().newCall(builder.build()).execute()

                        // Closing first still leaves the status readable for the isSuccessful
                        // check.
                        response.close()

                        if (response.isSuccessful) break

                        if (j >= 2) {
                            AppLogger.logger.log("上传结果：$file:失败")

                            return false

                        } else {

                            AppLogger.logger.log("重试第"+(j+1)+"次")
                            Thread.sleep(10)
                        }
                    } catch (e: IOException) {

                        response?.close()
                        if (j >= 2) {
                            AppLogger.logger.log("上传结果：$file:失败")

                            return false
                        } else {
                            AppLogger.logger.log("重试第"+(j+1)+"次")
                            Thread.sleep(10)
                        }
                    }
            }

            // The upload advances by the actual slice size, so a short final slice ends exactly at
            // the file length.
            uploaded += chunk!!.size.toLong()

            // done is true only after the final slice.
            listener?.onProgress(uploaded, file.length(), uploaded == file.length())
        }
        AppLogger.logger.log("上传结果：$file:成功")
        return true
    }


}
