/*
 * Sends an invite to the user whose numeric id is toUser, without waiting on any reply. The
 * recipient's jid comes from UserStore and the sender's from UserProfileHolder. A JSON object with
 * content, fromJid and toJid is Base64-encoded through ImageSaver and set as the payload of a
 * query built from "sddz:invite". The request goes to jaxmpp with a NoOpCallback.
 */
package app.im.task

import app.database.UserStore
import app.presence.IqRequests
import app.util.ImageSaver
import app.util.UserProfileHolder
import com.google.gson.Gson
import o.a.b.a.a0.d.d_2
import o.a.b.a.a0.d.e_2
import o.a.b.a.c_2
import o.a.b.a.o_2

class InviteTask(
    private val jaxmpp: o.a.a.b,
    private val toUser: String,
    private val inviteType: String
) : ImTask {

    override fun run() {
        val iq = o.a.b.a.a0.d.a.L()
        iq.K(e_2.get)
        // toUser must parse as an Int or toInt throws NumberFormatException; a missing profile or
        // jid throws at the !! checks below.
        val profile = UserStore.getProfileById(toUser.toInt())
        val jid = profile!!.jid
        val fromJid = UserProfileHolder.userProfile!!.jid
        iq.I(o_2.a())
        val query = IqRequests.buildQuery(INVITE_KEY)
        // linkedMapOf keeps insertion order, so the JSON lists content, fromJid and toJid in that
        // order.
        val map = linkedMapOf(
            "content" to inviteType,
            "fromJid" to fromJid!!,
            "toJid" to jid!!
        )
        query.p(ImageSaver.encodeToBase64(Gson().toJson(map)))
        iq.i(query)
        jaxmpp.u(iq, NoOpCallback())
    }

    /**
     * Every handler is empty, so a reply, error or timeout for an invite has no effect.
     */
    class NoOpCallback : c_2 {
        override fun a(result: d_2?) {}
        override fun b(result: d_2?, error: o.a.b.a.q.a?) {}
        override fun c() {}
    }

    companion object {
        val inviteKey: String
            get() = INVITE_KEY
        private const val INVITE_KEY = "sddz:invite"
    }
}
