package app.util

import android.app.Application
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GroupClientTest : HttpStandInTest() {
    /**
     * Folds both callback outcomes into one prefixed string, so each test compares a single value;
     * text stays null until a callback fires, which is what await polls for.
     */
    private class Answer : GroupClient.GroupCallback {
        var text: String? = null
        override fun onSuccess(groupId: String) { text = "ok:$groupId" }
        override fun onFailure(errorMessage: String) { text = "failed:$errorMessage" }
    }

    /**
     * Polls for up to the base class's 10 s; if no callback has fired by then, the !! throws a
     * NullPointerException instead of a timeout assertion.
     */
    private fun await(answer: Answer): String {
        await { answer.text != null }
        return answer.text!!
    }

    @Test
    fun createsAGroupThenJoinsIt() {
        val created = Answer()
        GroupClient.createGroup(listOf("1", "2"), "call", created)
        // Strips "ok:" so the join gets the bare id; after a failed create the "failed:" text
        // would stay and the join would be sent that string.
        val groupId = await(created).removePrefix("ok:")

        val joined = Answer()
        GroupClient.joinGroup(listOf("3"), groupId, "call", joined)
        assertEquals("ok:加入群聊成功", await(joined))
    }

    @Test
    fun joiningAnUnknownGroupAnswersFailure() {
        val joined = Answer()
        GroupClient.joinGroup(listOf("3"), "nope", "call", joined)
        assertEquals("failed:加入群聊失败", await(joined))
    }

    @Test
    fun createAnswerThatIsNotJsonAnswersFailure() {
        // Port 0 lets the OS choose a free port; the context answers every path with status 200
        // and a non-JSON body.
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { ex -> ex.sendResponseHeaders(200, 0); ex.responseBody.use { it.write("<html>busy</html>".toByteArray()) } }
        page.start()
        try {
            AppConfig.host = "127.0.0.1:${page.address.port}/s"
            val created = Answer()
            GroupClient.createGroup(listOf("1"), "call", created)
            assertEquals("failed:获取groupId错误", await(created))
        } finally {
            page.stop(0)
        }
    }

    @Test
    fun serverDownAnswersFailure() {
        server.stop()
        val created = Answer()
        GroupClient.createGroup(listOf("1"), "call", created)
        assertEquals("failed:获取groupId错误", await(created))
    }
}
