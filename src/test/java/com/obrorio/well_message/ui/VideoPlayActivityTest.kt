/*
 * Opens a .mp4 file through FileHandler.openFile from a plain activity and waits for its Code 0
 * answer. It then builds VideoPlayActivity from the intent that call started and checks that the
 * VideoView got the file's path and was started.
 */
package com.obrorio.well_message.ui

import android.app.Activity
import android.os.Looper
import android.widget.VideoView
import app.util.FileHandler
import com.obrorio.well_message.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoPlayActivityTest {
    @Test
    fun openedVideoPlaysInThePlayer() {
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        val video = File(page.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64) { 1 }) }
        var answer: String? = null
        FileHandler(page).openFile("""{"path":"${video.path}","name":"clip.mp4"}""") { answer = it }
        // The answer comes asynchronously, so the main looper is idled for up to 10 s until it
        // arrives.
        val end = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        assertTrue(answer!!.startsWith("""{"Code":0"""))

        // The player is built from the intent that openFile started from the page.
        val player = Robolectric.buildActivity(VideoPlayActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        val view = shadowOf(player.findViewById<VideoView>(R.id.surfaceView))
        assertEquals(video.path, view.videoPath)
        // START is the state the shadow records once start() has been called.
        assertEquals(ShadowVideoView.START, view.currentVideoState)
    }
}
