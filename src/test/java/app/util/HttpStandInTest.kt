package app.util

import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import standin.http.HttpStandIn

/** The HTTP stand-in on a free loopback port, with the app's one host setting pointed at it. */
abstract class HttpStandInTest {
    @get:Rule
    val tmp = TemporaryFolder()
    protected val server = HttpStandIn()

    @Before
    fun startServer() {
        AppConfig.protocol = "http://"
        AppConfig.host = "127.0.0.1:${server.start(0, tmp.newFolder("http"))}/s"
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until done holds, for 10 s at most. */
    protected fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
