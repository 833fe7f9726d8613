package app.util

import android.app.Application
import android.os.Looper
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
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioRecorderTest {
    val levels = mutableListOf<Int>()

    @Subscribe
    fun onLevel(event: MaxAmplitudeEvent) {
        levels += event.volumn
    }

    @Test
    fun recordingPostsLevelsAndLeavesAFile() {
        AppContext.context = RuntimeEnvironment.getApplication()
        UserProfileHolder.userProfile = UserProfile(username = "alice")
        EventBus.getDefault().register(this)
        try {
            assertTrue(AudioRecorder.start())
            val path = AudioRecorder.getFilePath()!!
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
            assertTrue(AudioRecorder.stop())

            assertTrue(levels.size >= 2)
            assertTrue(path.startsWith(MediaPaths.getFilePath("alice", "sounds")) && File(path).exists())
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }
}
