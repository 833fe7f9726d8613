/*
 * Checks MessagePreview.summarize on "chat" bodies: a file element becomes a label chosen by the
 * extension of its name attribute, in upper or lower case, and plain text comes back trimmed.
 */
package app.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MessagePreviewTest {
    @Test
    fun fileBodiesBecomeLabelsWhateverTheCaseOfTheirExtension() {
        assertEquals("[图片]", MessagePreview.summarize("chat", "<file id=\"1\" name=\"IMG_1.JPG\" size=\"10\"/>"))
        assertEquals("[文件]", MessagePreview.summarize("chat", "<file id=\"2\" name=\"a.pdf\" size=\"10\"/>"))
        // The surrounding spaces are removed and the text itself is kept.
        assertEquals("hello", MessagePreview.summarize("chat", " hello "))
    }
}
