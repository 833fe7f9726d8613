/*
 * Destroys a group room with a set IQ holding an owner query with a destroy element and a reason.
 * dismissRoom must be called first: it stores the callback and builds iq, which run reads, so
 * calling start or run earlier throws for the uninitialized lateinit. run calls super.run and then
 * sends iq; the a override calls sendIq, while b and c reply 400 and 408 through replyWithCode.
 */
package app.im.task

import app.presence.IqRequests
import app.util.AppLogger
import com.obrorio.well_message.bean.BaseJSBean
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.launch

class DismissRoomTask(jaxmpp: o.a.a.b) : BaseRoomTask(jaxmpp) {
    val result: BaseJSBean<String> = BaseJSBean()
    /**
     * Replies synchronously with an OK code and no data, unlike replyWithCode, which goes through
     * a coroutine.
     */
    override fun onSuccess() {
        result.setCodeOK()
        callBack.onCallBack(gson.toJson(result))
    }

    fun replyWithCode(code: Int) {
        scope.launch {
            result.code = code
            callBack.onCallBack(gson.toJson(result))
        }
    }

    fun start() {
        run()
    }

    private lateinit var iq: o.a.b.a.a0.d.a

    fun dismissRoom(roomJid: String, callBackFunction: CallBackFunction) {
        callBack = callBackFunction
        iq = o.a.b.a.a0.d.a.L()
        iq.J(o.a.b.a.i_2.f(roomJid))
        iq.K(o.a.b.a.a0.d.e_2.set)
        val ownerQuery = IqRequests.ownerQuery()
        val destroy: o.a.b.a.z.b = IqRequests.buildDestroy()
        destroy.i(o.a.b.a.z.d_2.b("reason", "解散群！！！", null))
        ownerQuery.i(destroy)
        iq.i(ownerQuery)
    }

    override fun run() {
        super.run()
        xmpp.u(iq, object : o.a.b.a.c_2 {
            override fun a(responseStanza: o.a.b.a.a0.d.d_2) {
                AppLogger.debug("onSuccess: $responseStanza")
                sendIq()
            }

            override fun b(responseStanza: o.a.b.a.a0.d.d_2?, error: o.a.b.a.q.a?) {
                AppLogger.debug("onError: $error:$responseStanza")
                replyWithCode(400)
            }

            override fun c() {
                AppLogger.debug("onTimeout")
                replyWithCode(408)
            }
        })
    }
}
