/*
 * Asks for an access token with a "sddz:access-token" query built around
 * IqRequests.sessionManagerJid and answers a JS bridge CallBackFunction. On success
 * RequestTokenCallback stores the token in AppGlobals.accessToken and returns it in result. It
 * then posts an EventMessage tagged with the query name on EventBus. On an error or timeout the
 * callback calls run again, up to three times, and then replies with code 500 or 404.
 */
package app.im.task

import app.presence.IqRequests
import app.util.AppLogger
import app.util.TigaseLog
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.event.EventMessage
import com.smallbuer.jsbridge.core.CallBackFunction
import common.AppGlobals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import o.a.b.a.a0.d.d_2
import o.a.b.a.a0.d.e_2
import o.a.b.a.c_2
import o.a.b.a.i_2
import o.a.b.a.o_2

class RequestTokenTask(private val jaxmpp: o.a.a.b, val call: CallBackFunction) : ImTask {
    /**
     * This counter is shared by every retry of one task and is reset to 0 after a success or a
     * final failure, so the task can be reused.
     */
    private var retryCount = 0
    /**
     * The same bean is filled in place on each attempt and serialized for each reply.
     */
    val result = BaseJSBean<String>()
    override fun run() {
        val iq = o.a.b.a.a0.d.a.L()
        iq.K(e_2.get)
        iq.I(o_2.a())
        iq.J(i_2.f(IqRequests.sessionManagerJid))
        iq.i(IqRequests.buildQuery("sddz:access-token"))
        jaxmpp.u(iq, RequestTokenCallback(this))
    }

    private class RequestTokenCallback constructor(private val task: RequestTokenTask) : c_2 {
        override fun a(result: d_2?) {
            // A null result changes nothing: the JS side gets no reply and retryCount stays as it
            // is.
            if (result != null) {
                task.result.data = result.value
                task.result.setCodeOK()
                AppGlobals.accessToken = result.value
                // The bean is serialized to a String here, so the coroutine sends this snapshot.
                val data = Gson().toJson(task.result)
                CoroutineScope(Dispatchers.Main).launch {
                    task.call.onCallBack(data)
                }
                AppLogger.log("$tag :获取token成功")
                TigaseLog.log("$tag :获取token成功")
                val msg = EventMessage.obtainMessage()
                msg.what = tag
                org.greenrobot.eventbus.EventBus.getDefault().post(msg)
                task.retryCount = 0
            }
        }

        override fun b(result: d_2?, error: o.a.b.a.q.a?) {
            AppLogger.log("$tag :获取token失败${error?.toString()}")
            TigaseLog.log("$tag :获取token失败${error?.toString()}")
            // With retryCount at 0, 1 and 2 the request is resent, so four requests in all go out
            // before the 500 reply.
            if (task.retryCount < 3) {
                // The sleep after this blocks the calling thread for 50 ms before the next
                // attempt.
                task.retryCount++
                Thread.sleep(50)
                task.run()
            } else {
                task.result.code = 500
                task.retryCount = 0
                CoroutineScope(Dispatchers.Main).launch {
                    task.call.onCallBack(Gson().toJson(task.result))
                }
            }
        }

        override fun c() {
            AppLogger.log("$tag :获取token超时")
            TigaseLog.log("$tag :获取token超时")
            if (task.retryCount < 3) {
                task.retryCount++
                Thread.sleep(50)
                task.run()
            } else {
                // A final timeout replies with 404, unlike the 500 sent after a final error.
                task.result.code = 404
                task.retryCount = 0
                CoroutineScope(Dispatchers.Main).launch {
                    task.call.onCallBack(Gson().toJson(task.result))
                }
            }
        }

        companion object {
            private const val tag = "require-access-token"
        }
    }
}
