/*
 * Turns a room query's result into an onSuccess call for subclasses. sendIq hands the xmpp
 * instance and one shared IqCallback to IqRequests.sendRoomQuery. onResult launches onSuccess on
 * the main-thread scope, while the error and timeout handlers only log and then defer to
 * DataFormResponseHandler.
 */
package app.im.task

import app.presence.DataFormResponseHandler
import app.presence.IqRequests
import app.util.AppLogger
import com.google.gson.Gson
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import o.a.a.b
import o.a.b.a.a0.b.f_2
import o.a.b.a.a0.d.d_2
import o.a.b.a.q.a

/**
 * Subclasses must assign callBack before a response arrives.
 */
abstract class BaseRoomTask(val xmpp: b) : ImTask {
    lateinit var callBack: CallBackFunction
    val gson = Gson()
    val scope = CoroutineScope(Dispatchers.Main)
    fun sendIq() {
        IqRequests.sendRoomQuery(xmpp, iqCall)
    }

    abstract fun onSuccess()
    inner class IqCallback : DataFormResponseHandler() {
        override fun b(iq: d_2?, error: a?) {
            AppLogger.error("更新群聊数据 错误 $error")
            super.b(iq, error)
        }

        override fun onResult(with: String?, from: String?, packetId: String?, form: f_2?) {
            scope.launch {
                onSuccess()
            }
        }

        override fun c() {
            AppLogger.error("更新群聊数据 超时")
            super.c()
        }
    }

    /**
     * Built once per task, so repeated sendIq calls share this handler.
     */
    private val iqCall = IqCallback()

    override fun run() {
        super.run()
    }
}
