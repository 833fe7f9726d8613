/*
 * Tests AppUtils.parseUrl link previews against a local HttpServer serving a small HTML page. The
 * preview helper calls parseUrl with a callback and idles the main looper until the answer arrives
 * or 10 s pass.
 */
package app.util

import android.app.Application
import android.os.Looper
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUtilsTest {
    /**
     * Idles Robolectric's main looper every 10 ms so callbacks posted there can run. If no answer
     * comes within 10 s, the !! fails the test.
     */
    private fun preview(url: String?): String {
        var answer: String? = null
        AppUtils.parseUrl(url) { answer = it }
        val end = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer!!
    }

    @Test
    fun linkPreviewReadsTitleAndDescription() {
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        page.createContext("/") { ex ->
            val html = "<html><head><title></title><meta property=\"og:title\" content=\"News\">" +
                "<meta name=\"description\" content=\"Today\"></head></html>"
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            // Length 0 makes HttpServer send the body chunked, so the client reads until the
            // stream closes.
            ex.sendResponseHeaders(200, 0)
            // Closing the body stream through use ends the exchange.
            ex.responseBody.use { it.write(html.toByteArray()) }
        }
        page.start()
        try {
            val data = JsonParser.parseString(preview("http://127.0.0.1:${page.address.port}/a")).asJsonObject.getAsJsonObject("Data")
            // The <title> is empty, so the title has to come from og:title and the content from
            // the description meta tag.
            assertEquals("News", data["title"].asString)
            assertEquals("Today", data["content"].asString)
            // A null URL is answered with Code 400 instead of a preview.
            assertEquals(400, JsonParser.parseString(preview(null)).asJsonObject["Code"].asInt)
        } finally {
            page.stop(0)
        }
    }
}
