package app.util

import android.app.Activity
import android.app.Application
import com.obrorio.well_message.bean.DistInfo
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.http.HttpStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateTaskTest : HttpStandInTest() {
    private val answers = mutableListOf<String>()

    @Before
    fun prepare() {
        AppContext.context = RuntimeEnvironment.getApplication()
        Hawk.init(AppContext.context).build()
        // Removes any DistInfo an earlier test stored, so both tests start from the asset URL and
        // the first can wait for DistInfo to appear.
        Hawk.deleteAll()
    }


    /**
     * Builds a fresh activity on each call; the callback appends every answer the page would
     * receive.
     */
    private fun check() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpdateTask().checkUpdate(activity) { answers += it }
    }

    @Test
    fun newerBundleIsUnpackedAndBecomesTheBaseUrl() {
        server.publishDist("wellmessage-mobile", "v2", "dist.zip", HttpStandIn.distZip("dist", "<html>v2</html>"))
        check()
        // Waits for DistInfo to appear in Hawk rather than for an answer; the answer is checked
        // afterwards.
        await { Hawk.get<DistInfo>("DistInfo") != null }

        // Drops the scheme to get a file path and reads the unpacked page, which must equal the
        // content put into the zip.
        assertEquals("<html>v2</html>", File(UpdateTask.getDistIndexUrl().removePrefix("file://")).readText())
        assertTrue(answers.single().contains("\"Code\":1"))
    }

    @Test
    fun unreachableServerStillAnswersThePage() {
        server.stop()
        check()
        await { answers.isNotEmpty() }

        assertTrue(answers.single().contains("\"Code\":1"))
        // With nothing downloaded and Hawk emptied, the URL points at the copy bundled in assets.
        assertEquals("file:///android_asset/dist/index.html", UpdateTask.getDistIndexUrl())
    }
}
