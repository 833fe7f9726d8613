/*
 * Builds an IQ request that carries a push-unbind query for the given alias, sends it over the
 * connection, and turns the outcome into a plain string for the JS bridge callback: "success",
 * "onError" or "onTimeout". If connection is null, nothing is sent and the callback is never
 * called.
 */
package app.util

import app.im.task.ImTask
import app.presence.IqRequests
import com.smallbuer.jsbridge.core.CallBackFunction
import o.a.a.b
import o.a.b.a.c_2

class PushUnbindTask(
    private val alias: String,
    private val connection: b?,
    val callBack: CallBackFunction
) : ImTask {
    companion object {
        /**
         * Action name passed to IqRequests.buildQuery to build the unbind query.
         */
        const val UNBIND_ACTION = "sddz:push-unbind"
    }
    override fun run() {
        super.run()
        // IQ get addressed to the alias, carrying the unbind query
        val iq = o.a.b.a.a0.d.a.L().apply {
            K(o.a.b.a.a0.d.e_2.get)
            I(o.a.b.a.o_2.a())
            J(o.a.b.a.i_2.f(alias))
        }
        val query = IqRequests.buildQuery(UNBIND_ACTION).apply {
            p(alias)
        }
        iq.i(query)
        connection?.u(iq, object :
            c_2 {
            override fun a(stanza: o.a.b.a.a0.d.d_2?) {
                // A null stanza leaves the callback uncalled.
                stanza?.run {
                    callBack.onCallBack("success")
                }
            }

            override fun b(iq: o.a.b.a.a0.d.d_2?, jaxmppError: o.a.b.a.q.a?) {
                callBack.onCallBack("onError")
            }

            override fun c() {
                callBack.onCallBack("onTimeout")
            }
        })
    }

}
