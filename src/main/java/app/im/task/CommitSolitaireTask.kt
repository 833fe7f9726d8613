/*
 * Sends value to the session manager in an sddz:set-solitaire IQ and returns the reply body to
 * call as JSON. run builds an IQ of type get, sets the query text from
 * ImageSaver.encodeToBase64(value) and passes it to jaxmpp.u with a SolitaireCallback. Each
 * callback method builds a fresh BaseJSBean, serialises it with Gson and invokes call on
 * Dispatchers.Main.
 */
package app.im.task

import android.text.Html
import app.presence.IqRequests
import app.util.ImageSaver
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CommitSolitaireTask(private val jaxmpp: o.a.a.b, val call: CallBackFunction, private val value: String)  : ImTask{
    private val solitaireTag="sddz:set-solitaire"

    override fun run() {
        val iq= o.a.b.a.a0.d.a.L()
        iq.K(o.a.b.a.a0.d.e_2.get)
        iq.J(o.a.b.a.i_2.f(IqRequests.getSessionManagerJid()))
        iq.I(o.a.b.a.o_2.a())
        val query=IqRequests.buildQuery(solitaireTag)
        query.p(ImageSaver.encodeToBase64(value))
        iq.i(query)
        jaxmpp.u(iq, SolitaireCallback())
    }
     private inner class SolitaireCallback: o.a.b.a.c_2{
         override fun a(result: o.a.b.a.a0.d.d_2?) {
             // A null result returns early, so call is never invoked.
             result ?: return
             val bean =BaseJSBean<String>()
             bean.setCodeOK()
             // Expects a body element inside the reply's query; Html.fromHtml turns its markup and
             // entities into plain text, so "a&amp;b" becomes "a&b".
             val body= result.c("query").c("body")
             bean.data=Html.fromHtml(body.value).toString()
             val gson = Gson()
             val jsonstr = gson.toJson(bean)
             CoroutineScope(Dispatchers.Main).launch {
                 call.onCallBack(jsonstr)
             }
         }

         override fun b(result: o.a.b.a.a0.d.d_2?, error: o.a.b.a.q.a?) {
             val bean =BaseJSBean<String>()
             bean.code=500
             bean.message="请求数据异常"
             val gson = Gson()
             val jsonstr = gson.toJson(bean)
             CoroutineScope(Dispatchers.Main).launch {
                 call.onCallBack(jsonstr)
             }
         }

         override fun c() {
             val bean =BaseJSBean<String>()
             // Reports 408 with a timeout message, unlike the 500 data-error reply above.
             bean.code=408
             bean.message="请求超时"
             val gson = Gson()
             val jsonstr = gson.toJson(bean)
             CoroutineScope(Dispatchers.Main).launch {
                 call.onCallBack(jsonstr)
             }
         }

     }

}
