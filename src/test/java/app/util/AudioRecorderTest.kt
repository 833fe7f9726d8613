/*
 * Records a short clip with AudioRecorder under Robolectric and collects the amplitude levels it
 * posts on the default EventBus. It then plays the saved file with AudioPlayer and checks the
 * answer. The test registers itself as subscriber before recording and unregisters in finally, so
 * later tests receive none of its events.
 */
package app.util

import android.app.Application
import android.os.Looper
import com.obrorio.well_message.bean.FileBean
import com.obrorio.well_message.bean.UserProfile
import com.obrorio.well_message.event.MaxAmplitudeEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioRecorderTest {
    // The recorder's job and then the player's on the file it leaves.
    val levels = mutableListOf<Int>()

    /**
     * EventBus finds this method by its Subscribe annotation, and each MaxAmplitudeEvent posted
     * while recording adds one level.
     */
    @Subscribe
    fun onLevel(event: MaxAmplitudeEvent) {
        levels += event.volumn
    }

    @Test
    fun recordingPostsLevelsAndLeavesAFileThatPlays() {
        // The recorder is given the app context and a username, and the username appears in the
        // saved file's folder.
        AppContext.context = RuntimeEnvironment.getApplication()
        UserProfileHolder.userProfile = UserProfile(username = "alice")
        EventBus.getDefault().register(this)
        try {
            assertTrue(AudioRecorder.start())
            val path = AudioRecorder.getFilePath()!!
            // Advancing the main looper's clock by 450 ms lets the recorder's level posts run, and
            // at least two must arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
            assertTrue(AudioRecorder.stop())

            assertTrue(levels.size >= 2)
            // The file has to sit under the user's sounds folder from MediaPaths and exist on
            // disk.
            assertTrue(path.startsWith(MediaPaths.getFilePath("alice", "sounds")) && File(path).exists())

            // ShadowMediaPlayer only plays sources it has media info for. Here the recorded path
            // gets a 300 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(300, 0))
            var answer: String? = null
            AudioPlayer.play(FileBean().apply { this.path = path; name = File(path).name }) { answer = it }
            // 500 ms covers the whole 300 ms clip, so the player's answer should be in by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // The player's JSON answer must mark the file as read.
            assertTrue(answer!!.contains("\"read\":1"))
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }
}
