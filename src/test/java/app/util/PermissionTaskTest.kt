package app.util

import android.Manifest
import android.app.Activity
import android.app.Application
import com.obrorio.well_message.bean.NativeCallBean
import com.obrorio.well_message.bean.UserProfile
import io.rong.callkit.RongCallKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionTaskTest {
    private lateinit var activity: Activity
    private val answers = mutableListOf<String>()

    @Before
    fun setUp() {
        AppContext.context = RuntimeEnvironment.getApplication()
        UserProfileHolder.userProfile = UserProfile(id = 5, name = "Alice")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityStack.push(activity)
    }

    private fun call() = PermissionTask(o.a.a.b(o.a.b.a.n_2()), { answers += it }, NativeCallBean(1, 1, arrayListOf("7"), "bob@chat.example"), activity).run()

    @Test
    fun deniedPermissionAnswersThePageAndStartsNoCall() {
        val before = RongCallKit.getLastRequest()
        call()
        assertTrue(answers.single().contains("\"Code\":403"))
        assertSame(before, RongCallKit.getLastRequest())
    }

    @Test
    fun grantedPermissionStartsTheCall() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        call()
        assertTrue(answers.first().contains("\"Code\":0"))
        assertEquals("7", RongCallKit.getLastRequest().targetId)
    }
}
