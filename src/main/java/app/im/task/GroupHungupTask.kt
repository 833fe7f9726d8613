/*
 * Puts tips, roomJid and two users' jids into a map, serializes it to JSON with Gson,
 * Base64-encodes it through ImageSaver and sets it on a query built from groupHungupTag, then
 * passes the stanza to jaxmpp.u. SendCallback's three overrides are empty, so no outcome is acted
 * on.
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

class GroupHungupTask(
    private val jaxmpp: b,
    private val fromUser: String,
    private val toUser: String,
    private val tips: String,
    private val roomJid: String,
) :
    ImTask {
    companion object {
        val groupHungupTag = "sddz:group-hungup"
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
        // A non-numeric toUser, a missing profile or a null jid throws here, before jaxmpp.u is
        // reached.
        val toUser = UserStore.getProfileById(this.toUser.toInt())!!
        val toJid = toUser.jid!!
        val fromUser = UserStore.getProfileByAccount(this.fromUser)
        val fromJid = fromUser?.jid
        iq.I(o_2.a())
        val query = IqRequests.buildQuery(groupHungupTag)
        val payload = mutableMapOf<String, String>()
        payload["content"] = tips
        payload["roomJid"] = roomJid
        // fromUser is looked up by account, and if there is no profile or jid, the recipient's jid
        // stands in as the sender.
        payload["fromJid"] = fromJid ?: toJid
        payload["toJid"] = toJid
        val msgJson = Gson().toJson(payload)
        query.p(ImageSaver.encodeToBase64(msgJson))
        iq.i(query)
        jaxmpp.u(iq, SendCallback())
    }
}
