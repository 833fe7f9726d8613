/*
 * Sends a solitaire query stanza to the session manager and relays the reply to a JavaScript
 * bridge callback as JSON. run builds the stanza, puts the Base64 form of value into a query built
 * for SOLITAIRE_ACTION, and passes it to jaxmpp together with a SolitaireResponseHandler. Each of
 * the handler's three overrides builds a BaseJSBean: the body text with code OK, code 500, or code
 * 408. Each serialises it with Gson and delivers it through the callback on the main dispatcher.
 */
package app.im.task

import android.text.Html
import app.presence.IqRequests
import app.util.ImageSaver
import com.google.gson.Gson
import com.smallbuer.jsbridge.core.CallBackFunction
import com.obrorio.well_message.bean.BaseJSBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 接龙
 *
 * <iq type='get' id='c83jx823' to='domain_a'>
 * <query>
 * <body>[base64结果]</body>
 * </query>
 * </iq>
 */
class RequestSolitaireTask(
    private val jaxmpp: o.a.a.b, val call: CallBackFunction, private val value: String
) : ImTask {


    companion object {
        /**
         * Action name given to IqRequests.buildQuery when the query element is formed.
         */
        const val SOLITAIRE_ACTION = "sddz:get-solitaire"
    }

    override fun run() {

        val iq = o.a.b.a.a0.d.a.L()
        iq.K(o.a.b.a.a0.d.e_2.get)

        iq.J(o.a.b.a.i_2.f(IqRequests.sessionManagerJid))
        iq.I(o.a.b.a.o_2.a())
        val query = IqRequests.buildQuery(SOLITAIRE_ACTION)
        // The raw value is Base64-encoded by ImageSaver before it goes into the query.
        query.p(ImageSaver.encodeToBase64(value))
        iq.i(query)

        jaxmpp.u(iq, SolitaireResponseHandler())

    }

    inner class SolitaireResponseHandler : o.a.b.a.c_2 {
        @Throws(o.a.b.a.z.f_2::class)
        override fun a(response: o.a.b.a.a0.d.d_2?) {
            // A null response produces no callback at all, so the JavaScript side gets no answer
            // in that case.
            if (response != null) {
                val beanJS = BaseJSBean<Any>()
                beanJS.setCodeOK()
                val query = response.c("query")
                val body = query.c("body")
                // The body value goes through Html.fromHtml and toString, so markup is stripped
                // and entities are decoded before it becomes the data field.
                beanJS.setData(Html.fromHtml(body.getValue()).toString())
                val gson: Gson = Gson()
                val json = gson.toJson(beanJS)
                // The callback is posted to the main dispatcher rather than invoked on the thread
                // running this handler.
                CoroutineScope(Dispatchers.Main).launch {
                    call.onCallBack(json)
                }
            }
        }

        /**
         * Replies with code 500 and a fixed message; neither response nor error is read.
         */
        override fun b(response: o.a.b.a.a0.d.d_2?, error: o.a.b.a.q.a?) {

            val beanJS = BaseJSBean<Any>()
            beanJS.setCode(500)
            beanJS.setMessage("请求数据异常")
            val gson = Gson()
            val json = gson.toJson(beanJS)
            CoroutineScope(Dispatchers.Main).launch {
                call.onCallBack(json)
            }

        }

        /**
         * Replies with code 408 and a fixed message, carrying no data.
         */
        override fun c() {
            val beanJS = BaseJSBean<Any>()
            beanJS.setCode(408)
            beanJS.setMessage("请求超时")
            val gson: Gson = Gson()
            val json = gson.toJson(beanJS)
            CoroutineScope(Dispatchers.Main).launch {
                call.onCallBack(json)
            }

        }

    }
}
