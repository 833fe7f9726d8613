package app.util

import android.app.Application
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.obrorio.well_message.bean.FileBean
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileDownloaderTest : HttpStandInTest() {
    @Before
    fun prepare() {
        // Set before each test, so code that reads AppContext.context finds the Robolectric
        // application.
        AppContext.context = RuntimeEnvironment.getApplication()
    }


    private fun download(file: FileBean): String {
        var answer: String? = null
        // The answer arrives through the callback, and the loop below idles the main looper until
        // it is set.
        FileDownloader(file, Gson()) { answer = it }.download()
        val end = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // If no answer comes within 10 s, the !! fails the test.
        return answer!!
    }

    @Test
    fun fileComesBackWithItsLocalPath() {
        val bytes = Random(3).nextBytes(200_000)
        server.putFile("f1", bytes)
        // The name contains a space, and the returned local path must still point at the bytes.
        val answer = download(FileBean().apply { id = "f1"; name = "a b.bin"; size = bytes.size.toLong() })

        val path = JsonParser.parseString(answer).asJsonObject.getAsJsonObject("Data")["path"].asString
        assertArrayEquals(bytes, File(path).readBytes())
    }

    @Test
    fun missingFileOrNameAnswers405() {
        assertTrue(download(FileBean().apply { id = "none"; name = "x.bin" }).contains("\"Code\":405"))
        // f2 was never stored, and this bean has an id but no name.
        assertTrue(download(FileBean().apply { id = "f2" }).contains("\"Code\":405"))
    }
}
