/*
 * Kicks users from a room by building an admin query with one entry per jid, sending it on run,
 * and reporting the outcome as JSON to a JS bridge callback. kickFromRoom must be called first,
 * because run reads the lateinit iq and throws if it was never set.
 */
package app.im.task

import app.presence.IqRequests
import app.util.Logger2
import com.obrorio.well_message.bean.BaseJSBean
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.launch
import o.a.a.b
import o.a.b.a.a0.d.a
import o.a.b.a.a0.d.d_2
import o.a.b.a.a0.d.e_2
import o.a.b.a.c_2
import o.a.b.a.i_2

class KickFromRoomTask(jaxmpp: b) : BaseRoomTask(jaxmpp) {
    val result = BaseJSBean<String>()

    override fun onSuccess() {
        result.setCodeOK()
        callBack.onCallBack(gson.toJson(result))
    }

    /**
     * Errors report 400 and timeouts report 408 through scope. The result object is reused, so a
     * code from a failed try stays until setCodeOK.
     */
    fun reportError(code: Int) {
        scope.launch {
            result.code = code
            callBack.onCallBack(gson.toJson(result))
        }
    }

    /**
     * Sends again the same iq that the last kickFromRoom call built.
     */
    fun retry() {
        run()
    }

    lateinit var iq: a


    fun kickFromRoom(user: List<String>, roomJid: String, callBackFunction: CallBackFunction) {
        callBack = callBackFunction
        iq = a.L()
        iq.J(i_2.f(roomJid))
        iq.K(e_2.set)
        val queryItem = IqRequests.adminQuery()
        // An empty list still sends an admin query with no entries.
        for (jid in user) {
            queryItem.i(IqRequests.buildNone(jid))
        }
        iq.i(queryItem)
    }

    override fun run() {
        super.run()
        xmpp.u(iq, object : c_2 {
            override fun a(iqRequest: d_2?) {
                Logger2.log("onSuccess: $iqRequest")
                sendIq()
            }

            override fun b(iqRequest: d_2?, error: o.a.b.a.q.a?) {
                Logger2.log("onError: $error:$iqRequest")
                reportError(400)
            }

            override fun c() {
                Logger2.log("onTimeout")
                reportError(408)
            }
        })
    }
}
