/*
 * Marks one chat or room buddy with star, top, tags, deleted or clean values through a set-buddy
 * query. run returns at once, while the jid lookup and the send run in a new coroutine on
 * Dispatchers.Default. Each field that is set adds its own item carrying the jid. The query goes
 * out through jaxmpp.v with no callback, so the outcome is not seen here.
 */
package app.im.task

import com.obrorio.well_message.bean.SetBuddyBean
import app.database.RoomDao
import app.database.UserStore
import app.presence.IqRequests
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import o.a.b.a.a0.d.a
import o.a.b.a.a0.d.e_2
import o.a.b.a.i_2
import o.a.b.a.o_2
import o.a.b.a.z.b
import o.a.b.a.z.d_2

class MarkTagTask(val jaxmpp: o.a.a.b, val sb: SetBuddyBean) :
    ImTask {
    override fun run() {
        CoroutineScope(Dispatchers.Default).launch {
            val iq = a.L()
            iq.J(i_2.f(IqRequests.getSessionManagerJid()))
            iq.I(o_2.a())
            iq.K(e_2.set)
            val iqQuery = IqRequests.buildQuery("sddz:set-buddy")
            // Only the exact string "chat" is treated as a user; any other type, null included, is
            // looked up as a room.
            val isChat = ("chat" == sb.type)
            // A null buddy_id throws inside the coroutine, not in the caller of run.
            val buddyId = sb.buddy_id!!
            val jid = if (isChat) UserStore.getProfileById(buddyId)?.jid else RoomDao.getRoomById(
                buddyId
            )?.jid

            // If neither a profile nor a room is found, nothing is sent.
            if (null != jid) {
                // one item per flag that is set
                var item: b? = null
                // flag is reused for is_star, is_top, is_deleted and is_clean, so those fields
                // share one type. For example, is_star set to 1 and tags set, with the others
                // null, gives two items.
                var flag = sb.is_star
                if (flag != null) {
                    item = d_2.a("item")
                    item.j("jid", jid!!)
                    item.j("is_star", flag.toInt().toString())
                    iqQuery.i(item)
                }
                flag = sb.is_top
                if (flag != null) {
                    item = d_2.a("item")
                    item.j("jid", jid!!)
                    item.j("is_top", flag.toInt().toString())
                    iqQuery.i(item)
                }
                var tags = sb.tags
                if (tags != null) {
                    item = d_2.a("item")
                    item.j("jid", jid!!)
                    item.j("tags", tags.toString())
                    iqQuery.i(item)
                }
                flag = sb.is_deleted
                if (flag != null) {
                    item = d_2.a("item")
                    item.j("jid", jid!!)
                    item.j("is_deleted", flag.toInt().toString())
                    iqQuery.i(item)
                }

                flag = sb.is_clean
                if (flag != null) {
                    item = d_2.a("item")
                    item.j("jid", jid!!)
                    item.j("is_clean", flag.toInt().toString())
                    iqQuery.i(item)
                }


                // If every field is null, the query is still sent with no items.
                iq.i(iqQuery)
                jaxmpp.v(iq)
            }

        }
    }

}
