package com.obrorio.well_message.im.service

import app.database.UserStore
import app.util.AppConfig
import app.util.UserProfileHolder
import com.obrorio.well_message.event.RunBackgroundEvent
import com.obrorio.well_message.event.RunForegroundEvent
import com.obrorio.well_message.event.SDOnlineEvent
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class XMPPServiceLoginTest : ServiceTestBase() {
    @Test
    fun loginBindsTheUserImportsTheTablesAndGoesOnline() {
        val service = loginAlice()
        val bound = o.a.b.a.a0.c.k_2.f(service.connectedSession!!.i())
        // startService passed only the bare JID, yet the session is bound with the resource
        // "android".
        assertEquals("alice@xmpp.example/android", bound.toString())
        // The base clears UserStore's cache and this test saves no profile, so Bob's row can only
        // come from tables imported during login.
        assertEquals("Bob", UserStore.getProfileByAccount("bob@xmpp.example")!!.name)
        assertEquals("alice@xmpp.example", UserProfileHolder.getUserProfile()!!.jid)
    }

    @Test
    fun loginAsAnotherUserClosesTheFirstConnection() {
        val service = loginAlice()
        val first = service.connectedSession!!
        // Reuses the same service with new credentials; the test then polls the first session's
        // own state, and await fails after 20 s if it never reaches disconnected.
        service.connect("bob@xmpp.example", "bob-pw")
        await { first.c().state.takeIf { it == o.a.b.a.g_2.g_3.disconnected } }
    }

    @Test
    fun wrongPasswordReportsItAndClearsTheProfile() {
        startService("alice@xmpp.example", "wrong")
        val event = await { events.filterIsInstance<SDOnlineEvent>().firstOrNull() }
        assertEquals(false, event.isOnline)
        assertEquals("password_error", event.reason)
        assertNull(UserProfileHolder.getUserProfile())
    }

    @Test
    fun noServerOnThePortRetriesThenReportsOffline() {
        // Opening and closing a ServerSocket on port 0 gives a port that was just free and now has
        // no listener, so every connect is refused.
        AppConfig.xmppPort = ServerSocket(0).use { it.localPort }
        startService("alice@xmpp.example", "alice-pw")
        // A refused connect is retried every 4 s; the fourth failure in a row reports "offline".
        val event = await(30) { events.filterIsInstance<SDOnlineEvent>().firstOrNull() }
        assertEquals("offline", event.reason)
        // Unlike a wrong password, a refused connection keeps the stored profile.
        assertNotNull(UserProfileHolder.getUserProfile())
    }

    /** Alice's app goes to the front and then to the back, where the service takes its wake lock. */
    private fun heldInTheBackground(): android.os.PowerManager.WakeLock {
        EventBus.getDefault().post(RunForegroundEvent())
        EventBus.getDefault().post(RunBackgroundEvent())
        // getLatestWakeLock returns the most recently created lock; the assertion makes sure the
        // background event acquired it.
        return ShadowPowerManager.getLatestWakeLock().also { assertTrue(it.isHeld) }
    }

    @Test
    fun backInTheForegroundAfterTheBackgroundDisconnectReleasesTheWakeLock() {
        val service = loginAlice()
        val lock = heldInTheBackground()
        // as the 15-minute background timer does
        service.disconnectQuietly()
        // Polls until the session is gone, so the foreground event arrives in the disconnected
        // state.
        await { true.takeIf { service.connectedSession == null } }
        EventBus.getDefault().post(RunForegroundEvent())
        assertFalse(lock.isHeld)
    }

    @Test
    fun destroyingTheServiceReleasesTheWakeLock() {
        loginAlice()
        val lock = heldInTheBackground()
        controller!!.destroy()
        // Cleared so that tearDown does not destroy the service a second time.
        controller = null
        assertFalse(lock.isHeld)
    }
}
