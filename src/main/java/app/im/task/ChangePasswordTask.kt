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
import tigase.jaxmpp.android.Jaxmpp
import tigase.jaxmpp.core.client.AsyncCallback
import tigase.jaxmpp.core.client.BareJID
import tigase.jaxmpp.core.client.JID
import tigase.jaxmpp.core.client.UIDGenerator
import tigase.jaxmpp.core.client.XMPPException
import tigase.jaxmpp.core.client.xml.ElementFactory
import tigase.jaxmpp.core.client.xmpp.stanzas.IQ
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType

//修改密码,重新注册
class ChangePasswordTask(
    val jaxmpp: Jaxmpp, val userJID: BareJID,
    val pwd: String, val function: CallBackFunction
) : ImTask {
    private val iq = IQ.L()

    /**
     * The stanza is built once, at construction, so every run() sends this same request with the
     * same password.
     */
    init {
        iq.J(JID.jidInstance("im-server.example"))
        iq.setType(StanzaType.set)
        iq.I(UIDGenerator.a())
        // A jabber:iq:register query with username and password is the in-band registration form;
        // sending it for an existing account changes that account's password.
        val elem = IqRequests.buildQuery("jabber:iq:register")
        elem.addChild(ElementFactory.create("username", userJID.e(), null))
        elem.addChild(ElementFactory.create("password", pwd, null))//密码
        iq.addChild(elem)
    }

    override fun run() {
        val baseBean = BaseJSBean<Any>()
        CoroutineScope(Dispatchers.Default).launch {
            jaxmpp.send(iq, object : AsyncCallback {
                override fun onSuccess(responseStanza: Stanza?) {
                    // The stored password changes only after the server accepts the request, so an
                    // error or timeout leaves the local copy unchanged.
                    val n = UserStore.updatePassword(userJID.toString(), pwd)
                    AppLogger.d("更新密码:$n")
                    // The bridge callback is always invoked on the main dispatcher, whatever the
                    // outcome.
                    CoroutineScope(Dispatchers.Main).launch {
                        baseBean.code = 0
                        function.onCallBack(Gson().toJson(baseBean))
                    }
                }

                override fun onError(responseStanza: Stanza?, error: XMPPException.ErrorCondition?) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // Every server error is reported as code 500, and the error condition
                        // itself is not passed on.
                        baseBean.code = 500
                        baseBean.message = HttpErrors.getErrorMessage(
                            500
                        )
                        function.onCallBack(Gson().toJson(baseBean))
                    }
                }

                override fun onTimeout() {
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
