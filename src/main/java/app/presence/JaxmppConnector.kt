/*
 * Builds, connects and reuses one XMPP client at a time, with a lock flag that stops connect calls
 * from overlapping. connect keeps the existing client when the JID string and the stored password
 * both match. Otherwise it disconnects that client and calls createJaxmpp, which fills a parameter
 * set, creates the client, wires callbacks through registerHandlers and adds modules. The four
 * lateinit handler properties must be assigned before the first connect, because registerHandlers
 * hands them to the client. The result reaches callers as connect's return code, as
 * connectionListener calls and as lastError.
 */
package app.presence

import android.content.Context
import android.os.Build
import android.util.Log
import app.im.handler.CarbonCopyHandler
import app.im.handler.ChatMessageHandler
import app.im.handler.MamMessageHandler
import app.im.handler.MessageCarbonsFeatureHandler
import app.im.handler.MucHandler
import app.im.handler.OwnPresenceFactory
import app.im.handler.PresenceHandler
import app.im.handler.ReceivedMessageModule
import app.im.handler.StreamManagementHandler
import app.util.AppLogger
import app.util.AppConfig
import app.util.TigaseLog
import com.obrorio.well_message.R
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class JaxmppConnector(private val context: Context) {
    private val tag: String = "SingleJaxmpp"

    /**
     * Single-thread pool handed to every client that createJaxmpp builds, through G. keepAlive
     * posts to the separate single-thread executor below instead.
     */
    private val connectExecutor: ExecutorService = Executors.newFixedThreadPool(1)
    private val executor: Executor = Executors.newFixedThreadPool(1)
    var jaxmpp: o.a.a.b? = null
        private set
    /**
     * Read and written only through isLocked and setLocked, which synchronize on this. connect
     * holds the same monitor for its check-and-set, so two callers cannot both pass the lock
     * check.
     */
    private var locked = false
    private var online = true
    /**
     * Assigned in registerHandlers and read in createJaxmpp right after it, so reading it before
     * the first createJaxmpp call throws.
     */
    private lateinit var streamFeaturesCache: o.a.b.a.a0.c.n_2.e_2

    lateinit var presenceHandler: PresenceHandler
    lateinit var messageHandler: ChatMessageHandler
    lateinit var mucHandler: MucHandler
    lateinit var ackStreamHandler: StreamManagementHandler
    /**
     * Set only by the invalid-credentials callback in registerHandlers and cleared at the start of
     * each login attempt. After a failed connect, a non-null value shows that this attempt reached
     * that callback.
     */
    var lastError: o.a.b.a.a0.c.p.f_2.d_2? = null
        private set
    var connectionListener: StanzaListener? = null

    /**
     * Returns -1 when another connect holds the lock and 0 when k() is true or isConnected holds.
     * It returns 1 in every other case, including when an exception escapes the try below.
     */
    suspend fun connect(userJid: String, password: String): Int {
        val jid = o.a.b.a.d_2.a(userJid)
        synchronized(this) {
            if (isLocked()) {
                // A lock that is still set while the state prints as "disconnected" is treated as
                // stale and cleared. With no client, the expression prints "null", so the lock
                // holds and the call returns -1.
                if (jaxmpp?.c()?.state.toString() == "disconnected") {
                    setLocked(false)
                } else {
                    Log.v(tag, "cancelling connect for ${jaxmpp?.i()?.f()} because it is locked")
                    return -1
                }
            }
            setLocked(true)
        }

        // The client is reused only when f() as a string equals userJid and the stored "password"
        // equals password. A change in either disconnects the old client before createJaxmpp
        // replaces the field.
        val jaxmpp = jaxmpp.let {
            if (it == null) {
                createJaxmpp(jid, password)
            } else if (it.i()?.f()?.toString() == userJid && (it.i()?.e<String>("password") == password)) {
                it
            } else {
                disconnect()
                createJaxmpp(jid, password)
            }
        }

        // Set again on every call, so a reused client picks up the current AppConfig.host rather
        // than the value it was built with.
        jaxmpp.i().d("socket#ServerHost", AppConfig.host)

        // This early return sits outside the try/finally below, so it must clear the lock itself.
        if (jaxmpp.k()) {
            AppLogger.info(tag, "Jaxmpp is connected !!")
            setLocked(false)
            connectionListener?.onSuccess(jaxmpp.i())
            return 0
        }

        return try {
            online = true
            AppLogger.debug(tag, "Login ...")
            lastError = null
            // An exception of this type from E(true) is only logged. The checks on the following
            // lines still decide the result.
            try {
                jaxmpp.E(true)
            } catch (e: o.a.b.a.x.a) {
                e.printStackTrace()
                TigaseLog.log("connect异常" + e.message)
            }
            // When f() returns null, no userBareJid is written and the result rests on the
            // isConnected check.
            val bindedJid = o.a.b.a.a0.c.k_2.f(jaxmpp.i())
            AppLogger.debug(tag, "Binded JID:$bindedJid")
            bindedJid?.let { jaxmpp.i().c("userBareJid", it.b()) }
            if (jaxmpp.k() || isConnected(jaxmpp)) 0
            else 1
        } catch (e: Exception) {
            e.printStackTrace()
            1
        } finally {
            // Runs on every way out of the try, so success, failure and exceptions all release the
            // lock.
            setLocked(false)
        }
    }

    /**
     * Also stores the new client in the jaxmpp field, so the field and the return value are the
     * same object.
     */
    fun createJaxmpp(accountJid: o.a.b.a.d_2, pwd: String): o.a.a.b {
        AppLogger.debug(tag, "JID:${accountJid}")

        // Host and port come from AppConfig. domainName is the same literal that
        // PresenceStanzaHandler compares incoming presence senders against.
        val params = o.a.c.e_2().apply {
            d("BOSH#SEE_OTHER_HOST_KEY", false)

            // 设置 domainName
            d("domainName", "xmpp.example")

            d("userBareJid", accountJid)
            d("password", pwd)
            d("HOSTNAME_VERIFIER_DISABLED_KEY", false)

            d("resource", "android")
            d("TRUST_MANAGERS_KEY", TrustManagerProvider.getTrustManagers(context))
            c("USE_BOUNCYCASTLE_KEY", false)

            d("SOFTWARE_VERSION#NAME_KEY", context.getString(R.string.app_name))
            d("SOFTWARE_VERSION#OS_KEY", "Android " + Build.VERSION.RELEASE)
            // 标识客户端类型
            d("IDENTITY_CATEGORY_KEY", "client")
            d("IDENTITY_TYPE_KEY", "pc")
            d("NODE_NAME_KEY", "http://tigase.org/messenger")
            d("ID", accountJid.hashCode())

            d("socket#ServerPort", AppConfig.xmppPort)

            d("socket#ServerHost", AppConfig.host)

            d("PLAIN_SOCKET_TIMEOUT_KEY", 20_000)
            d("connectorType", "socket")
            d("CONNECTOR#EXTERNAL_KEEPALIVE_KEY", true)

            d("AUTOADD_STANZA_ID_KEY", true)
        }
        val client = o.a.a.b(params)
        jaxmpp = client
        // Must run before the next line, because registerHandlers assigns the lateinit
        // streamFeaturesCache that line reads.
        registerHandlers(client)
        o.a.b.a.a0.c.n_2.m(params, streamFeaturesCache)
        client.G(connectExecutor)

        o.a.b.a.a0.c.x.a.R0(params, OwnPresenceFactory())
        o.a.b.a.a0.c.x.a.S0(params, o.a.c.d_2())
        client.g().e(o.a.b.a.a0.c.x.a())

        client.g().e(o.a.b.a.a0.c.b0.a())

        client.g().e(ReceivedMessageModule())
        client.g().e(CarbonCopyHandler())
        client.g().e(o.a.b.a.a0.c.o.c_2())

        client.g().e(o.a.b.a.a0.c.k_2())
        client.g().e(o.a.b.a.a0.c.u.a())
        client.g().e(o.a.b.a.a0.c.t.a())

        val messageModule = o.a.b.a.a0.c.q.e_2()
        client.g().e(messageModule)
        messageModule.K0(o.a.b.a.a0.c.q.h.a(client.d()))

        client.g().e(o.a.b.a.a0.c.v.c_2(RoomsManager()))

        client.g().e(o.a.b.a.a0.c.j_2())
        client.g().e(o.a.b.a.a0.c.e_2())
        client.g().e(o.a.b.a.a0.c.y.a())

        // If this module cannot be created, the error is logged and the client is returned without
        // it, so connect does not fail.
        try {
            client.g().e(o.a.b.a.a0.c.q.d_2())
        } catch (e: o.a.b.a.x.a) {
            Log.v(tag, "Exception creating instance of MessageCarbonsModule", e)
        }
        return jaxmpp!!
    }

    fun disconnect() {
        try {
            // Exceptions of this type are printed and swallowed, so connect goes on to build a new
            // client even when disconnecting the old one fails.
            jaxmpp?.B(false)
        } catch (e: o.a.b.a.x.a) {
            e.printStackTrace()
        }
    }

    fun keepAlive() {
        // Returns at once. z() runs on the single-thread executor, so repeated calls run one after
        // another in call order.
        executor.execute {
            jaxmpp?.z()
        }
    }

    // Connected at connector level while no JID has been bound yet
    fun isConnected(client: o.a.a.b?): Boolean {
        val state = client?.c()?.state
        return state == o.a.b.a.g_2.g_3.connected && o.a.b.a.a0.c.k_2.f(client!!.i()) == null
    }

    fun isLocked(): Boolean = synchronized(this) { locked }

    fun isOnline(): Boolean = online

    fun registerHandlers(client: o.a.a.b) {
        // Builds a new cache on every call, so each client created by createJaxmpp gets its own
        // instance.
        streamFeaturesCache = StreamFeaturesCache(context)

        client.e().a(o.a.b.a.g_2.e_2.a::class.java, PresenceStanzaHandler)
        client.e().a(o.a.b.a.g_2.f_2.a::class.java, SentStanzaLogger)

        client.e().a(o.a.b.a.a0.c.r.a.f_2.a_2::class.java, MessageCarbonsFeatureHandler(client))

        // Disconnect events go to connectionListener.onError, the counterpart of the onSuccess
        // calls in connect and in the callback below.
        client.e().a(o.a.b.a.j_2.m_2.a::class.java, object : o.a.b.a.j_2.m_2 {
            override fun w(sessionObject: o.a.b.a.n_2) {
                AppLogger.debug(tag, "JAXMPP disconnected ${sessionObject.f()}")
                connectionListener?.onError(sessionObject)
            }
        })
        client.e().a(o.a.b.a.a0.c.x.a.j_2.a_2::class.java, object : o.a.b.a.a0.c.x.a.j_2 {
            override fun t(sessionObject: o.a.b.a.n_2?, subscriptionElement: o.a.b.a.a0.d.c_2?, jid: o.a.b.a.d_2?) {
                AppLogger.debug(tag, "processSubscriptionRequest : 订阅请求 $jid")
            }
        })

        client.e().a(o.a.b.a.j_2.l_2.a::class.java, object : o.a.b.a.j_2.l_2 {
            override fun N(sessionObject: o.a.b.a.n_2) {
                val bindedJid = o.a.b.a.a0.c.k_2.f(sessionObject)
                AppLogger.info(tag, "JAXMPP connected $bindedJid")
                connectionListener?.onSuccess(sessionObject)
            }
        })

        client.e().a(o.a.b.a.a0.c.q.e_2.c_2.a::class.java, object : o.a.b.a.a0.c.q.e_2.c_2 {
            override fun s(sessionObject: o.a.b.a.n_2?, chat: o.a.b.a.a0.c.q.b?) {
                AppLogger.info(tag, "ChatUpdatedHandler:${chat?.a()}")
            }
        })

        // The handler values are read at registration time. Reassigning presenceHandler,
        // messageHandler, mucHandler or ackStreamHandler later does not change what an existing
        // client calls.
        client.e().a(o.a.b.a.a0.c.x.a.e_2.a_2::class.java, presenceHandler)
        client.e().a(o.a.b.a.a0.c.x.a.g_2.a_2::class.java, presenceHandler)
        client.e().a(o.a.b.a.a0.c.x.a.f_2.a_2::class.java, presenceHandler)
        client.e().a(o.a.b.a.g_2.d_2.a::class.java, presenceHandler)


        client.e().a(o.a.b.a.a0.c.q.h.a.a_2.a_3::class.java, object : o.a.b.a.a0.c.q.h.a.a_2 {
            override fun m0(sessionObject: o.a.b.a.n_2?, chat: o.a.b.a.a0.c.q.b?, msg: o.a.b.a.a0.d.b?, id: String?) {
                AppLogger.info(tag, "$msg :confirmedId=$id")
            }
        })

        client.e().a(o.a.b.a.a0.c.q.e_2.d_2.a::class.java, messageHandler)
        client.e().a(o.a.b.a.a0.c.u.a.a_2.a_3::class.java, MamMessageHandler())
        client.e().a(o.a.b.a.a0.c.q.d_2.b.a::class.java, messageHandler)
        client.e().a(o.a.b.a.a0.c.q.g.b.a::class.java, messageHandler)

        client.e().a(o.a.b.a.a0.c.a0.a.b.a_2::class.java, ackStreamHandler)
        client.e().a(o.a.b.a.a0.c.a0.a.c_2.a_2::class.java, ackStreamHandler)
        client.e().a(o.a.b.a.a0.c.a0.a.e_2.a_2::class.java, ackStreamHandler)
        client.e().a(o.a.b.a.a0.c.a0.a.d_2.a_2::class.java, ackStreamHandler)

        client.e().a(o.a.b.a.a0.c.p.a.g_2.a_2::class.java, object : o.a.b.a.a0.c.p.a.g_2 {
            // Kept for connect's caller, because connect itself only reports 1 for this case.
            override fun c(sessionObject: o.a.b.a.n_2, error: o.a.b.a.a0.c.p.f_2.d_2?) {
                AppLogger.debug(tag, "Invalid credentials of account Invalid username or password ${sessionObject.f()} !!!!")
                lastError = error
            }
        })

        client.e().a(o.a.b.a.a0.c.v.c_2.k_2.a::class.java, mucHandler)
        client.e().a(o.a.b.a.a0.c.v.c_2.p.a::class.java, mucHandler)
        client.e().a(o.a.b.a.a0.c.v.c_2.j_2.a::class.java, mucHandler)
        client.e().a(o.a.b.a.a0.c.v.c_2.t.a::class.java, mucHandler)
        client.e().a(o.a.b.a.a0.c.v.c_2.s.a::class.java, mucHandler)
        client.e().a(o.a.b.a.a0.c.v.c_2.q.a::class.java, mucHandler)
        client.e().a(o.a.b.a.a0.c.v.c_2.l_2.a::class.java, mucHandler)
    }

    fun setLocked(value: Boolean) = synchronized(this) { locked = value }
}
