package com.obrorio.well_message.im.service

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.database.DatabaseManager
import app.database.RoomDao
import app.database.UserStore
import app.util.AppConfig
import app.util.AppContext
import app.util.NetworkState
import app.util.NotificationHelper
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
    var controller: ServiceController<XMPPService>? = null

    @Before
    fun setUpApp() {
        // A fresh bus: Robolectric empties the main looper after each test, which can strand the old
        // bus's main-thread poster with a delivery it thinks is still queued.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        val app: Application = RuntimeEnvironment.getApplication()
        AppContext.setApplication(app)
        DatabaseManager.openAndMigrateOldData()
        Hawk.init(app).build()
        NetworkState.refreshNetworkType(app)
        // The flag a fresh process starts with; a screen test before this one may have left it set.
        NotificationHelper.setForeground(false)
        // A fresh process has no cached profiles or rooms; an earlier test's would shadow this store's rows.
        UserStore.clearCache()
        RoomDao.clearCache()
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

    val bobGot = CopyOnWriteArrayList<o.a.b.a.a0.d.b>()

    /** Bob on a second client of the stand-in (the o.a.* library), with chat, presence and rooms. */
    fun bob(resource: String = "android"): o.a.a.b {
        val so = o.a.c.e_2()
        so.d("userBareJid", o.a.b.a.d_2.a("peer|bob@xmpp.example"))
        so.d("password", "bob-pw")
        so.d("resource", resource)
        so.d("domainName", "xmpp.example")
        so.d("socket#ServerHost", "127.0.0.1")
        so.d("socket#ServerPort", AppConfig.xmppPort)
        val client = o.a.a.b(so)
        client.g().e(o.a.b.a.a0.c.x.a())
        client.g().e(o.a.b.a.a0.c.q.e_2())
        client.g().e(o.a.b.a.a0.c.v.c_2(object : o.a.b.a.a0.c.v.a() {
            override fun b(roomJid: o.a.b.a.d_2, nickname: String, password: String?) =
                o.a.b.a.a0.c.v.e_2(1L, b, roomJid, nickname)
        }))
        client.e().a(o.a.b.a.a0.c.q.e_2.d_2.a::class.java, object : o.a.b.a.a0.c.q.e_2.d_2 {
            override fun k0(sessionObject: o.a.b.a.n_2, chat: o.a.b.a.a0.c.q.b?, msg: o.a.b.a.a0.d.b) { bobGot.add(msg) }
        })
        client.e().a(o.a.b.a.a0.c.v.c_2.k_2.a::class.java, object : o.a.b.a.a0.c.v.c_2.k_2 {
            override fun v(sessionObject: o.a.b.a.n_2, msg: o.a.b.a.a0.d.b, room: o.a.b.a.a0.c.v.e_2, nickname: String?, timestamp: java.util.Date) { bobGot.add(msg) }
        })
        client.E(true)
        return client
    }

    /** Bob's client sends Alice a chat message with this id and text. */
    fun o.a.a.b.sendAlice(id: String, body: String) {
        val msg = o.a.b.a.a0.d.b.L()
        msg.J(o.a.b.a.i_2.f("alice@xmpp.example"))
        msg.K(o.a.b.a.a0.d.e_2.chat)
        msg.I(id)
        msg.P(body)
        f(o.a.b.a.a0.c.q.e_2::class.java).Q0(msg)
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
