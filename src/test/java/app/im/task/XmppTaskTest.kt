package app.im.task

import android.os.Looper
import app.util.AppConfig
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.smallbuer.jsbridge.core.CallBackFunction
import java.util.concurrent.LinkedBlockingQueue
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import standin.xmpp.DroppingXmppServer

/** The XMPP stand-in on a free loopback port with AppConfig pointed at it, and the page's answers. */
abstract class XmppTaskTest {
    val server = DroppingXmppServer()
    private val answers = LinkedBlockingQueue<String>()
    val page = CallBackFunction { answers.add(it) }

    @Before
    fun startServer() {
        AppConfig.host = "127.0.0.1"
        AppConfig.xmppPort = server.start(0)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until [next] gives a value. */
    fun <T> await(next: () -> T?): T {
        val end = System.currentTimeMillis() + 45_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            next()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("nothing came within 45 s")
    }

    /** The next JSON the task handed to the page. */
    fun answer(): JsonObject = await { answers.poll()?.let { JsonParser.parseString(it).asJsonObject } }
}
