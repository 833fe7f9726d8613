package app.util

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.http.HttpStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageDownloaderTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun imageUrlIsSavedToTheCacheAndAMissingOneGivesNull() {
        val server = HttpStandIn()
        val port = server.start(0, tmp.newFolder("http"))
        try {
            // Arbitrary bytes, one of them negative; the read-back must match them exactly.
            val bytes = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
            server.putFile("qr1", bytes)
            val context = RuntimeEnvironment.getApplication()
            val path = runBlocking { ImageDownloader().downloadToCache("http://127.0.0.1:$port/upload/qr1/a.png", context) }
            assertArrayEquals(bytes, File(path!!).readBytes())
            assertNull(runBlocking { ImageDownloader().downloadToCache("http://127.0.0.1:$port/upload/none/a.png", context) })
        } finally {
            server.stop()
        }
    }
}
