/*
 * Runs under the application Robolectric creates from the manifest, since no @Config overrides it,
 * and checks that this application is an APP. On start the database must hold 18 tables. Launching
 * LaunchActivity must post RunForegroundEvent while NotificationHelper stays out of the
 * foreground, and the launch screen must toast its signature message. A second test passes an
 * error to the default uncaught-exception handler and passes as long as that call returns without
 * throwing.
 */
package com.obrorio.well_message

import app.util.NotificationHelper
import com.obrorio.well_message.event.RunForegroundEvent
import com.obrorio.well_message.ui.LaunchActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Set only by onForeground; the test is subscribed just around the launch, so only events from
     * that launch count.
     */
    private var foreground = false

    @Subscribe
    fun onForeground(event: RunForegroundEvent) {
        foreground = true
    }

    @Test
    fun startOpensTheStoreAndComesToTheForeground() {
        assertTrue(RuntimeEnvironment.getApplication() is APP)
        // Counted by tableNames, which leaves out android_metadata and sqlite_sequence.
        assertEquals(18, tableNames().size)
        EventBus.getDefault().register(this)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        EventBus.getDefault().unregister(this)
        assertTrue(foreground)
        assertFalse(NotificationHelper.isForeground)
        // The signature check stays in force: the launch screen says so and leaves.
        assertEquals("应用签名被篡改,请联系开发商", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anErrorOnAWorkerThreadReachesTheCrashHandlerWithoutAnotherThrow() {
        // A Thread object that is never started stands in for the worker; the !! requires a
        // handler to have been installed at start-up.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread("worker"), StackOverflowError())
    }
}
