/*
 * Leaves a group room with a set IQ to the room holding an admin query with one buildNone item for
 * the user's own jid and a reason. exitRoom stores the callback and builds iq; run, also reached
 * through start, sends it after super.run, so exitRoom must come first or the lateinit iq throws.
 * The a override calls sendIq; b and c reply 400 and 408.
 */
package app.im.task

import app.presence.IqRequests
import app.util.AppLogger
import com.obrorio.well_message.bean.BaseJSBean
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.launch

class ExitRoomTask(jaxmpp: o.a.a.b) : BaseRoomTask(jaxmpp) {
    private lateinit var iq: o.a.b.a.a0.d.a
    val result: BaseJSBean<String> = BaseJSBean()

    /**
     * apply sets OK and sends the result; the trailing run { } makes the function return Unit
     * rather than result.
     */
    override fun onSuccess() = result.apply {
        setCodeOK()
        callBack.onCallBack(gson.toJson(this))
    }.run { }


    fun replyWithCode(code: Int) {
        scope.launch {
            result.code = code
            callBack.onCallBack(gson.toJson(result))
        }
    }

    fun start() {
        run()
    }

    fun exitRoom( roomJid : String, callBackFunction: CallBackFunction) {
        callBack = callBackFunction
        iq =  o.a.b.a.a0.d.a.L()
        iq.J(o.a.b.a.i_2.f(roomJid))
        iq.K(o.a.b.a.a0.d.e_2.set)
        val adminQuery = IqRequests.adminQuery()
        val sessionObject = xmpp.i()
        val jid = sessionObject.f()
        val item = IqRequests.buildNone(jid.toString())
        item.i(o.a.b.a.z.d_2.b("reason", "退群", null))
        adminQuery.i(item)
        iq.i(adminQuery)
    }

    override fun run() {
        super.run()
        xmpp.u(iq, object : o.a.b.a.c_2 {
            override fun a(responseStanza: o.a.b.a.a0.d.d_2) {
                sendIq()
            }

            override fun b(responseStanza: o.a.b.a.a0.d.d_2?, error: o.a.b.a.q.a?) {
                replyWithCode(400)
            }

            override fun c() {
                AppLogger.debug("onTimeout")
                replyWithCode(408)
            }
        })
    }


}
