/*
 * Sends a jabber:iq:register set request carrying the user's username and new password, then
 * reports the outcome as JSON to the JS bridge callback. The request is built once in init and
 * sent by run from a Default-dispatcher coroutine. Each of the three handler methods fills one
 * shared BaseJSBean and delivers it on the Main dispatcher.
 */
package app.im.task

import app.database.UserStore
import app.presence.IqRequests
import app.util.AppLogger
import app.util.HttpErrors
import com.google.gson.Gson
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
import o.a.b.a.o_2

//修改密码,重新注册
class ChangePasswordTask(
    val jaxmpp: b, val userJID: o.a.b.a.d_2,
    val pwd: String, val function: CallBackFunction
) : ImTask {
    private val iq = a.L()

    /**
     * The stanza is built at construction from val fields, so every call to run sends the same
     * stanza with the same password.
     */
    init {
        iq.J(i_2.f(userJID.d()))
        iq.K(e_2.set)
        iq.I(o_2.a())
        val elem = IqRequests.buildQuery("jabber:iq:register")
        elem.i(o.a.b.a.z.d_2.b("username", userJID.e(), null))
        elem.i(o.a.b.a.z.d_2.b("password", pwd, null))//密码
        iq.i(elem)
    }

    override fun run() {
        val baseBean = BaseJSBean<Any>()
        CoroutineScope(Dispatchers.Default).launch {
            jaxmpp.u(iq, object : c_2 {
                override fun a(responseStanza: d_2?) {
                    // Only this handler saves pwd locally, keyed by the full userJID string, so
                    // the stored password changes on this path alone. n is only logged.
                    val n = UserStore.updatePassword(userJID.toString(), pwd)
                    AppLogger.d("更新密码:$n")
                    CoroutineScope(Dispatchers.Main).launch {
                        baseBean.code = 0
                        function.onCallBack(Gson().toJson(baseBean))
                    }
                }

                override fun b(responseStanza: d_2?, error: o.a.b.a.q.a?) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // Code 500 is reported for every error, and the error argument is not
                        // inspected.
                        baseBean.code = 500
                        baseBean.message = HttpErrors.getErrorMessage(
                            500
                        )
                        function.onCallBack(Gson().toJson(baseBean))
                    }
                }

                override fun c() {
                    CoroutineScope(Dispatchers.Main).launch {
                        baseBean.code = 408
                        baseBean.message = HttpErrors.getErrorMessage(
                            408
                        )
                        function.onCallBack(Gson().toJson(baseBean))
                    }
                }
            })
        }
    }
}
