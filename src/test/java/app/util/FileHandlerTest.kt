/*
 * Tests FileHandler's image picking, thumbnail saving and file opening under Robolectric. Each
 * test waits, idling the main looper, until the handler's callback sets an answer, then reads that
 * answer's JSON. png() builds a real 4 × 3 PNG so the handler gets valid image data.
 */
package app.util

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.util.Base64
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FileHandlerTest {
    /**
     * Returns quietly after 10 s even if done is still false, and the test then fails on the null
     * answer.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        // A 4 × 3 ARGB bitmap compressed as PNG. PNG is lossless, so the quality of 100 has no
        // effect.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    @Test
    fun pickedImagesComeBackAsFileBeans() {
        AppContext.context = RuntimeEnvironment.getApplication()
        val image = File(AppContext.context.cacheDir, "p.png").apply { writeBytes(png()) }
        var answer: String? = null
        // handleFiles answers through the static callBack, so the callback has to be set first.
        FileHandler.callBack = com.smallbuer.jsbridge.core.CallBackFunction { answer = it }
        // The second path does not exist and must be dropped, leaving one bean.
        FileHandler.handleFiles(listOf(image.path, "/no/such.png"))
        await { answer != null }

        val beans = JsonParser.parseString(answer).asJsonObject.getAsJsonArray("Data")
        assertEquals(1, beans.size())
        val bean = beans[0].asJsonObject
        assertEquals("p.png", bean["name"].asString)
        // The size must equal the file's byte length on disk.
        assertEquals(image.length(), bean["size"].asLong)
    }

    @Test
    fun thumbnailFromBase64IsSavedUnderTheThumbsFolder() {
        AppContext.context = RuntimeEnvironment.getApplication()
        File(MediaPaths.getThumbsPath()).mkdirs() // as APP does at start
        // A data URL: the prefix names the type, and the rest is the PNG in Base64 without line
        // breaks.
        val data = "data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP)
        var answer: String? = null
        FileHandler(AppContext.context).saveThumb("""{"data":"$data","file":{"id":"7","name":"t.png","usage":"report"}}""") { answer = it }
        await { answer != null }

        val path = JsonParser.parseString(answer).asJsonObject.getAsJsonObject("Data")["path"].asString
        // The saved name is the id followed directly by the name, so "7" plus "t.png" gives 7t.png
        // under the thumbs folder.
        assertEquals(MediaPaths.getThumbsPath() + "7t.png", path)
        assertTrue(File(path).length() > 0)
    }

    @Test
    fun openedHelpFileCanBeReadByTheViewer() {
        AppContext.context = RuntimeEnvironment.getApplication()
        val help = File(AppContext.context.cacheDir, "h.chm").apply { writeText("help") }
        var answer: String? = null
        FileHandler(AppContext.context).openFile("""{"path":"${help.path}","name":"h.chm"}""") { answer = it }
        await { answer != null }
        // The viewer is the next activity intent the application was asked to start.
        val viewer = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The intent must carry the read-URI grant so the viewing app can open the file.
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun thumbnailNameLeavingTheFolderIsRefused() {
        AppContext.context = RuntimeEnvironment.getApplication()
        var answer: String? = null
        // An id made of ../ segments would place the file outside the thumbs folder once joined to
        // the name, and the handler must answer 405 instead.
        FileHandler(AppContext.context).saveThumb("""{"data":"data:,AAAA","file":{"id":"../../x","name":"t.png"}}""") { answer = it }
        await { answer != null }
        assertTrue(answer!!.contains("\"Code\":405"))
    }
}
