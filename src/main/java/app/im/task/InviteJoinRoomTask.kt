/*
 * Submits an admin query that lists the given users for a room, and reports the outcome to a JS
 * callback as BaseJSBean JSON. prepareInvite stores the callback and builds the stanza, and run
 * passes the stanza to xmpp.u on a background coroutine. The a callback chains into sendIq, whose
 * result ends in onSuccess with the OK code, while b and c report 400 and 408 through call.
 */
package app.im.task

import app.presence.IqRequests
import app.util.AppLogger
import com.obrorio.well_message.bean.BaseJSBean
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import o.a.a.b
import o.a.b.a.a0.d.a
import o.a.b.a.a0.d.d_2
import o.a.b.a.a0.d.e_2
import o.a.b.a.c_2
import o.a.b.a.i_2

/**
 * prepareInvite must run before run or sendResult, which read iq and callBack.
 */
class InviteJoinRoomTask(jaxmpp: b) : BaseRoomTask(jaxmpp) {

    /**
     * There is one bean per task, so its code holds whichever outcome was reported last.
     */
    private val result = BaseJSBean<String>()
    private lateinit var iq: a

    override fun onSuccess() {
        result.setCodeOK()
        callBack.onCallBack(gson.toJson(result))
    }

    fun call(code: Int) {
        scope.launch {
            result.setCode(code)
            callBack.onCallBack(gson.toJson(result))
        }
    }

    fun sendResult() {
        run()
    }

    fun prepareInvite(user: List<String>, roomJid: String, callBackFunction: CallBackFunction) {
        callBack = callBackFunction
        iq = a.L()
        iq.J(i_2.f(roomJid))
        iq.K(e_2.set)
        val query = IqRequests.adminQuery()
        // An empty user list yields a query with no member children.
        user.forEach {
            query.i(IqRequests.buildMember(it))
        }

        iq.i(query)
    }

    override fun run() {
        super.run()
        CoroutineScope(Dispatchers.Default).launch {
            xmpp.u(iq, object : c_2 {
                override fun a(iq: d_2) {

                    AppLogger.debug("onSuccess: $iq")
                    sendIq()
                }

                override fun b(iq: d_2?, error: o.a.b.a.q.a?) {
                    AppLogger.debug("onError: $error:$iq")
                    call(400)
                }

                override fun c() {
                    AppLogger.debug("onTimeout")
                    call(408)
                }

            }
            )
        }
    }
}
