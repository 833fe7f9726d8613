/*
 * Puts tips and the sender's and recipient's jids into a JSON map, Base64-encodes it through
 * ImageSaver and sets it on a query built from hungupTag, then passes the stanza to jaxmpp.u. The
 * callback's overrides are empty.
 */
package app.im.task

import app.database.UserStore
import app.presence.IqRequests
import app.util.ImageSaver
import com.google.gson.Gson
import o.a.a.b
import o.a.b.a.a0.d.a
import o.a.b.a.a0.d.d_2
import o.a.b.a.a0.d.e_2
import o.a.b.a.c_2
import o.a.b.a.o_2

class HungupTask(
    private val jaxmpp: b,
    private val fromUser: String,
    private val toUser: String,
    private val tips: String
) : ImTask {
    companion object {
        val hungupTag = "sddz:hungup"
    }

    class SendCallback : c_2 {
        override fun a(iq: d_2?) {

        }

        override fun b(iq: d_2?, error: o.a.b.a.q.a?) {

        }

        override fun c() {

        }
    }

    override fun run() {
        val iq = a.L()
        iq.K(e_2.get)
        val toUser = UserStore.getProfileById(this.toUser.toInt())!!
        val toJid = toUser.jid!!
        // Unlike the group variant, fromUser is a numeric id and has no fallback: a bad id, a
        // missing profile or a null jid throws.
        val fromUser = UserStore.getProfileById(this.fromUser.toInt())!!
        val fromJid = fromUser.jid!!
        iq.I(o_2.a())
        val query = IqRequests.buildQuery(hungupTag)
        val payload = mutableMapOf<String, String>()
        payload["content"] = tips
        payload["fromJid"] = fromJid
        payload["toJid"] = toJid
        val msgJson = Gson().toJson(payload)
        query.p(ImageSaver.encodeToBase64(msgJson))
        iq.i(query)
        jaxmpp.u(iq, SendCallback())
    }
}
