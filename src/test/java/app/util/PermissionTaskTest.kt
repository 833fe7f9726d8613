/*
 * Runs PermissionTask for a call to user "2" while signed in through SignedInTaskTest. With no
 * permissions granted, the page callback must get a Code 403 answer and RongCallKit must record no
 * new request. With the listed permissions granted, the page must get Code 0 and RongCallKit's
 * last request must target "2".
 */
package app.util

import android.Manifest
import android.app.Activity
import android.app.Application
import app.im.task.SignedInTaskTest
import com.obrorio.well_message.bean.NativeCallBean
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
class PermissionTaskTest : SignedInTaskTest() {
    private lateinit var client: o.a.a.b
    private lateinit var activity: Activity
    /**
     * Every answer the task hands to the page callback, in arrival order.
     */
    private val answers = mutableListOf<String>()

    @Before
    fun setUp() {
        // Signed in as Alice, as a call from the page finds her, so the invite after the call goes out
        client = signIn()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityStack.push(activity)
    }

    private fun call() = PermissionTask(client, { answers += it }, NativeCallBean(1, 1, arrayListOf("2"), "bob@xmpp.example"), activity).run()

    @Test
    fun deniedPermissionAnswersThePageAndStartsNoCall() {
        // Captures whatever request already exists, perhaps left by another test, so assertSame
        // can show that the denied path sends nothing new.
        val before = RongCallKit.getLastRequest()
        call()
        // single() also requires exactly one answer on the denied path.
        assertTrue(answers.single().contains("\"Code\":403"))
        assertSame(before, RongCallKit.getLastRequest())
    }

    @Test
    fun grantedPermissionStartsTheCall() {
        // Grants the whole set at once, so the granted path runs no matter which of these the task
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        call()
        // first() looks only at the earliest answer; later answers, if any come, are not checked.
        assertTrue(answers.first().contains("\"Code\":0"))
        assertEquals("2", RongCallKit.getLastRequest().targetId)
    }
}
