package app.download

import android.app.Application
import app.im.task.FileUploadTask
import app.util.AppConfig
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.UserProfile
import com.sun.net.httpserver.HttpServer
import o.a.b.a.a0.c.t.a.a_2
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import app.util.HttpStandInTest
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloaderTest : HttpStandInTest() {
    /** A slot from the server, as FileUploadTask asks for it; its put URL as FileUploadTask builds it. */
    private fun slot(stamp: String): a_2 {
        // The body names one file, a.bin. The answer is expected to carry that file's slot id as
        // the first string of a Data array.
        val body = """{"added":[{"filename":"a.bin"}]}""".toRequestBody("application/json".toMediaType())
        val answer = OkHttpClient().newCall(Request.Builder().url("http://${AppConfig.host}:8028/dg/s/tigHfuSlots").post(body).build())
            .execute().body!!.string()
        // Takes the first run of word characters after "Data":[" in the answer, so an answer of
        // {"Data":["abc123"]} gives the id abc123. Any other answer shape makes the !! fail the
        // test.
        val id = Regex("\"Data\":\\[\"(\\w+)\"").find(answer)!!.groupValues[1]
        // The stamp becomes the last path segment after the id. The header map and the final
        // string are left empty.
        return a_2("http://chat.example:8028/upload/u@chat.example/$id/$stamp", emptyMap(), "")
    }

    /**
     * Records how the listener ended: onComplete stores the finished file, onError sets failed,
     * and progress is ignored. The asserts read these fields right after downloadResumable
     * returns.
     */
    private class Result : DownloadListener {
        var file: File? = null
        var failed = false
        override fun onProgress(progress: Long) {}
        override fun onComplete(file: File) { this.file = file }
        override fun onError() { failed = true }
    }

    @Test
    fun uploadsInChunksThenDownloadsTheSameBytes() {
        // Seed 1 gives the same 1,300,000 bytes on every run. That is more than two and less than
        // three chunks of 524,288 bytes (512 × 1024).
        val bytes = Random(1).nextBytes(1_300_000)
        val file = tmp.newFile("a.bin").apply { writeBytes(bytes) }
        // Collects the first argument of each progress callback, which the assert reads as the
        // running count of bytes sent.
        val sent = mutableListOf<Long>()

        assertTrue(Downloader.uploadFile(slot("42"), "application/octet-stream", file) { n, _, _ -> sent += n })
        // Chunks end at 524,288, then at 2 × 524,288 = 1,048,576, and the last 251,424 bytes bring
        // the total to 1,300,000.
        assertEquals(listOf(524288L, 1048576L, 1300000L), sent)

        val result = Result()
        // A total size of 0 is passed here, while the resume test passes the real size.
        Downloader.downloadResumable("http://${AppConfig.host}:8028/upload/42/a.bin", 0L, "a.bin", result)
        assertArrayEquals(bytes, result.file!!.readBytes())
    }

    @Test
    fun slotRequestThatFailsGivesNoSlot() {
        UserProfileHolder.userProfile = UserProfile(jid = "u@chat.example")
        AppConfig.host = "127.0.0.1:1/s" // nothing listens there
        val file = tmp.newFile("d.bin").path
        // The slot request runs on its own single-thread executor, and the test only waits until
        // the future is done.
        val slot = Executors.newSingleThreadExecutor().submit<a_2?> { FileUploadTask(o.a.b.a.a0.c.t.a()).requestUploadSlot("application/octet-stream", file) }
        await { slot.isDone }
        // A zero timeout is enough because the future has already completed. A failed slot request
        // must yield null, not a slot.
        assertNull(slot.get(0, TimeUnit.SECONDS))
    }

    @Test
    fun uploadToAnUnknownSlotFails() {
        val file = tmp.newFile("b.bin").apply { writeBytes(ByteArray(10)) }
        // The id segment "nope" was never handed out by the slot service, so the put must be
        // rejected.
        val bad = a_2("http://chat.example:8028/upload/u@chat.example/nope/1", emptyMap(), "")
        // No progress callback is given here, so uploadFile must work without one.
        assertFalse(Downloader.uploadFile(bad, "application/octet-stream", file, null))
    }

    @Test
    fun resumesACutDownloadFromWhereItStopped() {
        val bytes = Random(2).nextBytes(300_000)
        val positions = mutableListOf<Long>()
        // Port 0 lets the system pick a free port, and the real port is read back from
        // cut.address.port.
        val cut = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        cut.createContext("/") { ex ->
            val position = ex.requestURI.query.substringAfter("position=").substringBefore("&").toLong()
            positions += position
            // Content-Range always claims the rest of the file, and the declared length is
            // bytes.size - position: 300,000 for the first request and 200,000 for the resumed
            // one.
            ex.responseHeaders.add("Content-Range", "bytes $position-${bytes.size - 1}/${bytes.size}")
            ex.sendResponseHeaders(200, bytes.size - position)
            // the first answer breaks off after 100,000 bytes
            val end = if (position == 0L) 100_000 else bytes.size
            // For position 0 only 100,000 of the announced 300,000 bytes are written before close.
            // The client sees a short body and has to ask again from 100,000.
            ex.responseBody.write(bytes, position.toInt(), end - position.toInt())
            ex.close()
        }
        cut.start()
        try {
            val result = Result()
            // The real total of 300,000 is passed, so a body that ends at 100,000 counts as
            // incomplete.
            Downloader.downloadResumable("http://127.0.0.1:${cut.address.port}/upload/1/c.bin", bytes.size.toLong(), "c.bin", result)
            // Exactly two requests are expected, one from 0 and one from 100,000. A restart from 0
            // or a third request fails here.
            assertEquals(listOf(0L, 100_000L), positions)
            assertArrayEquals(bytes, result.file!!.readBytes())
        } finally {
            cut.stop(0)
        }
    }

    @Test
    fun missingFileEndsInError() {
        val result = Result()
        // Nothing was uploaded under "none", so the download has to end in onError.
        Downloader.downloadResumable("http://${AppConfig.host}:8028/upload/none/x.bin", 0L, "x.bin", result)
        assertTrue(result.failed)
    }
}
