package app.im.task

import app.presence.DataFormResponseHandler
import app.presence.IqRequests
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 同步用户数据: re-syncs the user and corp-user tables from the server, then answers the page
 * with Code 0, or 400 on an error and 408 on a timeout.
 */
class SyncUserDataTask(private val jaxmpp: o.a.a.b, private val call: CallBackFunction) : ImTask {
    override fun run() {
        IqRequests.sendSyncQuery(jaxmpp, object : DataFormResponseHandler() {
            override fun onResult(from: String?, to: String?, id: String?, df: o.a.b.a.a0.b.f_2?) {
                reply(0)
            }

            override fun onError(responseStanza: o.a.b.a.a0.d.d_2?, error: o.a.b.a.q.a?) {
                reply(400)
            }

            override fun onTimeout() {
                reply(408)
            }
        })
    }

    private fun reply(code: Int) {
        val bean = BaseJSBean<String>()
        bean.code = code
        val json = Gson().toJson(bean)
        CoroutineScope(Dispatchers.Main).launch {
            call.onCallBack(json)
        }
    }
}
