/*
 * Sends only the given byte array as the request body, taking its media type from the wrapped
 * body. writeTo copies the array into the sink's buffer in pieces of at most CHUNK_SIZE bytes and
 * calls flush after each piece.
 */
package app.download

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class ChunkedRequestBody(private val requestBody: RequestBody, private val block: ByteArray): RequestBody() {

    companion object {
        private const val CHUNK_SIZE: Int = 8 * 1024
    }

    override fun contentLength(): Long {
        return block.size.toLong()
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        val needSend = contentLength()
        // The piece count is the ceiling of length over CHUNK_SIZE. For example, 20000 bytes gives
        // 20000 / 8192 = 2 with a remainder, so 3 pieces: 8192, 8192 and 3616. An empty array
        // gives 0 pieces and writes nothing.
        val times = if (needSend % CHUNK_SIZE != 0L) {
            needSend / CHUNK_SIZE + 1
        } else {
            needSend / CHUNK_SIZE
        }
        var i = 0L
        // Local, so a retried request writes the block again from its first byte.
        var offset = 0
        while (i < times) {
            val startSendPos = offset
            if (startSendPos < needSend) {
                // Only the last piece takes the remainder; every earlier piece is a full
                // CHUNK_SIZE.
                val size = if (i == times - 1) {
                    (needSend - startSendPos).toInt()
                } else {
                    CHUNK_SIZE
                }
                sink.buffer.write(block, offset, size)
                sink.buffer.flush()
                offset += size
            }
            i++
        }
    }
}
