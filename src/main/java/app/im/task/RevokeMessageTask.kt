/*
 * Revokes a message and reports the outcome to a JS bridge callback. prepareRequest must be called
 * before execute or run. Otherwise the lateinit call, jid and serverId throw
 * UninitializedPropertyAccessException. prepareRequest resolves serverId from MessageDBManager
 * using the local id and the session's account string. run adds an item with jid and serverId to a
 * "sddz:revoke-message" query. It maps the three callback outcomes to codes 0, 400 and 408.
 */
package app.im.task

import app.database.MessageDBManager
import app.presence.IqRequests
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import o.a.b.a.a0.d.d_2
import o.a.b.a.a0.d.e_2
import o.a.b.a.c_2
import o.a.b.a.i_2
import o.a.b.a.o_2

class RevokeMessageTask constructor(private val jaxmpp: o.a.a.b) : ImTask {
    private lateinit var call: CallBackFunction
    private lateinit var serverId: String
    private lateinit var jid: String
    private val result = BaseJSBean<String>()
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun run() {
        super.run()
        val iq = d_2.z()
        iq.J(i_2.f(IqRequests.sessionManagerJid))
        iq.I(o_2.a())
        iq.K(e_2.set)
        val query = IqRequests.buildQuery("sddz:revoke-message")
        // item naming the message to revoke
        val item = o.a.b.a.z.d_2.a("item").apply {
            j("jid", jid)
            j("id", serverId)
        }
        query.i(item)
        iq.i(query)
        jaxmpp.u(iq, object : c_2 {
            override fun a(result: d_2?) {
                call(0)
            }

            override fun b(result: d_2?, error: o.a.b.a.q.a?) {
                call(400)
            }

            override fun c() {
                call(408)
            }
        })
    }

    /**
     * The code is set on the shared result inside a coroutine on Dispatchers.Main, and the bean is
     * then sent as JSON.
     */
    fun call(code: Int) {
        scope.launch {
            result.code = code
            call.onCallBack(Gson().toJson(result))
        }
    }

    fun prepareRequest(id: String, jid: String, call: CallBackFunction) {
        this.call = call
        this.jid = jid
        val sessionObject = jaxmpp.i()
        val account = sessionObject.f().toString()
        // The server-side id is looked up for this account, so prepareRequest needs an active
        // session object.
        serverId = MessageDBManager.getServerIdsString(id, account)
    }

    fun execute() {
        run()
    }
}
