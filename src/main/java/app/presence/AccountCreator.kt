package app.presence

import android.content.Context
import app.util.AppConfig
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A throw-away connection to [hostname] in in-band registration mode. connect() opens it; the
 * registration module then asks the server's form (ReceivedRequestedFieldsEvent on eventBus()),
 * and connect() returns once onRegisterSuccess or onRegisterFailure ends the registration.
 */
class AccountCreator(private val hostname: String) {
    private val client = o.a.a.b(o.a.c.e_2())
    private val finished = CountDownLatch(1)
    private var registered = false
    private var error: Throwable? = null

    init {
        client.g().e(o.a.b.a.a0.c.z.a())
    }

    fun eventBus() = client.e()

    fun modulesManager() = client.g()

    fun connect(context: Context): Boolean {
        client.i().apply {
            d("domainName", hostname)
            d("socket#ServerHost", AppConfig.host)
            d("socket#ServerPort", AppConfig.xmppPort)
            d("TRUST_MANAGERS_KEY", TrustManagerProvider.getTrustManagers(context))
            d("jaxmpp#inBandRegistrationMode", true)
        }
        try {
            client.E(true)
            if (!finished.await(2, TimeUnit.MINUTES)) error = o.a.b.a.x.a("registration timed out")
        } catch (e: o.a.b.a.x.a) {
            error = e
        } finally {
            try { client.B(true) } catch (ignored: o.a.b.a.x.a) {}
        }
        return registered
    }

    fun onRegisterSuccess() {
        registered = true
        finished.countDown()
    }

    fun onRegisterFailure() {
        finished.countDown()
    }

    fun lastError(): Throwable? = error

    fun lastErrorMessage(): String? = error?.message
}
