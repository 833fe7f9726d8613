package app.im.task

import app.database.DatabaseManager
import app.database.UserStore
import app.presence.DataFormResponseHandler
import app.presence.IqRequests
import app.presence.RoomsManager
import app.util.AppConfig
import app.util.AppContext
import app.util.UserProfileHolder
import com.orhanobut.hawk.Hawk
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.RuntimeEnvironment

/** XmppTaskTest with Alice signed in as the app leaves her after login. */
abstract class SignedInTaskTest : XmppTaskTest() {
    /** A client logged in as JaxmppConnector makes it, with the MUC and upload modules the tasks use. */
    fun login(account: String, password: String) = o.a.a.b(o.a.c.e_2().apply {
        d("domainName", "xmpp.example")
        d("userBareJid", o.a.b.a.d_2.a("$account@xmpp.example"))
        d("password", password)
        d("resource", "android")
        d("socket#ServerHost", AppConfig.host)
        d("socket#ServerPort", AppConfig.xmppPort)
    }).apply {
        g().e(o.a.b.a.a0.c.v.c_2(RoomsManager()))
        g().e(o.a.b.a.a0.c.t.a())
        E(true)
    }

    /** Her store open and filled from the server (the login's table sync), her profile held. */
    fun signIn(): o.a.a.b {
        val app = RuntimeEnvironment.getApplication()
        AppContext.setApplication(app)
        Hawk.init(app).build()
        DatabaseManager.openAndMigrateOldData()
        val client = login("alice", "alice-pw")
        val synced = LinkedBlockingQueue<Boolean>()
        IqRequests.sendAllRequests(client, object : DataFormResponseHandler() {
            override fun onResult(from: String?, to: String?, id: String?, df: o.a.b.a.a0.b.f_2?) {
                synced.add(true)
            }
        }, true)
        await { synced.poll() }
        UserStore.clearCache()
        UserProfileHolder.userProfile = UserStore.getProfileByAccount("alice@xmpp.example")
        return client
    }
}
