/*
 * Sends a group-invite query for one room. The invitee ids are turned into jids and packed with
 * the room jid and the inviter's jid into JSON, which is Base64-encoded and passed to the query. A
 * separate content element carries typeString. The callback's three methods are all empty, so run
 * reports no success, error or timeout back.
 */
package app.im.task

import app.database.UserStore
import app.util.ImageSaver
import app.util.UserProfileHolder
import com.google.gson.Gson
import o.a.a.b
import app.presence.IqRequests
import o.a.b.a.a0.d.a
import o.a.b.a.a0.d.e_2
import o.a.b.a.c_2
import o.a.b.a.o_2
import o.a.b.a.z.d_2

class GroupInviteTask(
    private val jaxmpp: b,
    private val roomJid: String,  //房间jid
    private val users: ArrayList<String>,  // user ids not jids
    private val typeString: String
) : ImTask {

    companion object {
        /**
         * Exposed read-only through tag, so other code can match this query's namespace.
         */
        private val groupInviteTag = "sddz:group-invite"
        val tag: String
            get() = groupInviteTag
    }

    override fun run() {
        val iq = a.L()
        iq.K(e_2.get)
        iq.I(o_2.a())
        val queryItem = IqRequests.buildQuery(groupInviteTag)
        // This !! and the one on fromJid throw if no profile or jid is loaded, before anything is
        // sent.
        val bean = UserProfileHolder.userProfile!!
        val fromJid = bean.jid

        val map: MutableMap<String, Any?> = mutableMapOf()
        // the inviting user is not invited
        users.remove(UserProfileHolder.userProfile!!.id.toString())
        map["jids"] = UserStore.listJidsByIds(users)
        map["roomJid"] = roomJid
        map["fromJid"] = fromJid!!
        val gson = Gson()
        val json = gson.toJson(map)
        queryItem.p(ImageSaver.encodeToBase64(json))
        iq.i(queryItem)
        val contentItem = d_2.a("content")
        contentItem.p(typeString)
        iq.i(contentItem)
        val callBack = object : c_2 {
            override fun a(iqRequest: o.a.b.a.a0.d.d_2?) {}
            override fun b(iqRequest: o.a.b.a.a0.d.d_2?, error: o.a.b.a.q.a?) {}
            override fun c() {}
        }
        jaxmpp.u(iq, callBack)
    }

}
