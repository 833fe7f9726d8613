package com.obrorio.well_message.im.service

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.database.DatabaseManager
import app.util.AppConfig
import app.util.AppContext
import app.util.NetworkState
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.UserProfile
import com.obrorio.well_message.event.DataNotifyEvent
import com.obrorio.well_message.event.ManualConnectEvent
import com.obrorio.well_message.event.MessageProgressChangedEvent
import com.obrorio.well_message.event.PushPresenceEvent
import com.obrorio.well_message.event.SDMessageReceivedEvent
import com.obrorio.well_message.event.SDOnlineEvent
import com.orhanobut.hawk.Hawk
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import standin.xmpp.XmppServer
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The XMPP stand-in on a free loopback port, the app set up as APP.onCreate does, XMPPService started
 * as LaunchActivity starts it, and the events it posts.
 */
abstract class ServiceTestBase {
    open val server = XmppServer()
    val events = CopyOnWriteArrayList<Any>()
    private var controller: ServiceController<XMPPService>? = null

    @Before
    fun setUpApp() {
        val app: Application = RuntimeEnvironment.getApplication()
        AppContext.setApplication(app)
        DatabaseManager.openAndMigrateOldData()
        Hawk.init(app).build()
        NetworkState.refreshNetworkType(app)
        AppConfig.host = "127.0.0.1"
        AppConfig.xmppPort = server.start(0)
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        UserProfileHolder.clearUserProfile()
        controller?.destroy()
        server.stop()
        XMPPService.setLoggedIn(false)
    }

    /** LaunchActivity with a stored profile: startService(connect_action, user_name, user_pwd). */
    fun startService(jid: String, password: String): XMPPService {
        UserProfileHolder.userProfile = UserProfile(jid = jid, password = password)
        val intent = Intent(RuntimeEnvironment.getApplication(), XMPPService::class.java)
            .setAction("connect_action").putExtra("user_name", jid).putExtra("user_pwd", password)
        controller = Robolectric.buildService(XMPPService::class.java, intent).create().startCommand(0, 1)
        return controller!!.get()
    }

    /** Logs alice in and waits for "online". */
    fun loginAlice(): XMPPService {
        val service = startService("alice@xmpp.example", "alice-pw")
        await { events.filterIsInstance<SDOnlineEvent>().firstOrNull { it.isOnline } }
        await { events.filterIsInstance<ManualConnectEvent>().firstOrNull() }
        return service
    }

    /** Runs the main looper until [next] gives a value. */
    fun <T> await(seconds: Int = 20, next: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            next()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("nothing came within $seconds s; events: $events; online: ${server.online()}; received: ${server.received.map { it.toString().take(300) }}")
    }

    @Subscribe fun on(e: SDOnlineEvent) { events.add(e) }
    @Subscribe fun on(e: MessageProgressChangedEvent) { events.add(e) }
    @Subscribe fun on(e: SDMessageReceivedEvent) { events.add(e) }
    @Subscribe fun on(e: PushPresenceEvent) { events.add(e) }
    @Subscribe fun on(e: DataNotifyEvent) { events.add(e) }
    @Subscribe fun on(e: ManualConnectEvent) { events.add(e) }
}
