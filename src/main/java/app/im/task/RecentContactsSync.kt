/*
 * Requests the recent-contacts list from the session manager, stores each new history message from
 * the reply, records the earliest time seen per room, and reports the outcome through callback.
 * run sends the request. The handler's a path passes a non-null reply to syncRecentContacts, while
 * b reports 400 and c reports 408. syncRecentContacts then saves room times to Hawk, writes
 * MamMessageHandler's cached marks, posts code 0 with user on the main thread, and walks the
 * user's stored rooms through the room manager. callback is set to null after each report, so a
 * later report on any path finds nothing to call.
 */
package app.im.task

import android.text.TextUtils
import app.database.MessageDBManager
import app.database.MessageMarkDao
import app.database.RoomDao
import app.im.handler.MamMessageHandler
import app.presence.IqRequests
import app.util.DateUtil
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.UserProfile
import com.orhanobut.hawk.Hawk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import o.a.a.b
import o.a.b.a.a0.d.a
import o.a.b.a.a0.d.d_2
import o.a.b.a.a0.d.e_2
import o.a.b.a.c_2
import o.a.b.a.i_2
import o.a.b.a.o_2

class RecentContactsSync(
    private val jaxmpp: b,
    var callback: UserProfileCallback?,
    val user: UserProfile
) : ImTask {
    /**
     * Node name passed to IqRequests.buildQuery to form the query child of the request sent in
     * run.
     */
    private val recentContactsNode = "sddz:recent-contacts"

    override fun run() {
        val query = IqRequests.buildQuery(recentContactsNode)

        val iq = a.L()
        iq.K(e_2.get)
        iq.J(i_2.f(IqRequests.getSessionManagerJid()))
        iq.I(o_2.a())
        iq.i(query)

        // In the result handler, b (given a stanza and an error) and c (given nothing) each report
        // a code with no profile; only a leads on to syncRecentContacts.
        jaxmpp.u(iq, object : c_2 {
            override fun b(stanza: d_2?, error: o.a.b.a.q.a?) {
                callback?.onProfileResult(400, null)
                callback = null
            }

            override fun c() {
                callback?.onProfileResult(408, null)
                callback = null
            }

            override fun a(stanza: d_2?) {
                // A null reply returns without touching callback, so no result is reported and
                // callback stays set.
                if (stanza == null) {
                    return
                }

                syncRecentContacts(stanza)
            }
        })
    }

    private fun syncRecentContacts(
        stanza: d_2
    ) {
        //清除缓存的群相关时间戳
        Hawk.delete("room_join_time")

        // Without a recent_contacts child the method returns here, after the cached room times
        // were already deleted but before the welcome query, mark flush, callback or room loop
        // run.
        val childRecentContacts = stanza.c("recent_contacts") ?: return
        val jaxmppJid = jaxmpp.i().f().toString()
        var hasHistory = false
        val children = childRecentContacts.e("message")

        if (children != null) {
            for (childMessage in children) {
                val childMsg = d_2.y(childMessage) as o.a.b.a.a0.d.b
                // 只要收到过任何历史消息，就不再发送 welcome 查询
                hasHistory = true

                // The checks below skip a message in five cases: an empty D(), an entry already
                // stored for this account (the lookup returns something other than -1), a
                // delete-message body, or a body or subject element with empty text. hasHistory is
                // already true by then, so skipped messages still suppress the welcome query.
                if (TextUtils.isEmpty(childMsg.D())) {
                    continue
                }

                val id = MessageDBManager.getMessageIdByServerId(childMsg.D(), jaxmppJid)

                if (id != -1L) {
                    continue
                }

                if (childMsg.c("body")?.a("xmlns") == "sddz:delete-message") {
                    continue
                }

                if (childMsg.c("body") != null && TextUtils.isEmpty(childMsg.c("body").value)) {
                    continue
                }

                if (
                    childMsg.c("subject") != null &&
                    TextUtils.isEmpty(childMsg.c("subject").value)
                ) {
                    continue
                }

                // For messages whose C().c() equals this value, the time comes from the delay
                // stamp, else the numeric time attribute, else the current clock.
                if (childMsg.C().c() == "muc.im.example") {
                    var roomJoinTime: Long
                    val childDelay = childMsg.c("delay")
                    if (childDelay != null) {
                        val stamp = childDelay.a("stamp")
                        roomJoinTime = DateUtil.instance.parseTimestamp(stamp)
                    } else {
                        val childTime = childMsg.a("time")
                        if (childTime != null){
                            roomJoinTime = childTime.toLong()
                        }else{
                            roomJoinTime = DateUtil.instance.currentMillis
                        }
                    }

                    val roomJoinTimes = UserProfileHolder.instance.roomJoinTimes
                    val time = roomJoinTimes[childMsg.C().b().toString()]

                    // Only the earliest time per room is kept: with 1000 stored, a message at 800
                    // replaces it, while one at 1200 leaves 1000.
                    if (time == null || time > roomJoinTime) {
                        roomJoinTimes[childMsg.C().b().toString()] = roomJoinTime
                    }
                }

                MamMessageHandler.storeMessage(childMsg, jaxmppJid)
            }
        }

        // hasHistory is still false here only when recent_contacts had no message children at all.
        if (!hasHistory) {
            try {
                //没有聊天记录时，向服务器发送 welcome 查询
                val welcomedIQ = a.L()
                welcomedIQ.K(e_2.get)
                welcomedIQ.J(i_2.f(IqRequests.getSessionManagerJid()))
                val query = o.a.b.a.z.d_2.b("query", "0", "sddz:welcome")
                welcomedIQ.i(query)
                jaxmpp.d().d().a(welcomedIQ)
            } catch (e: o.a.b.a.x.a) {
                e.printStackTrace()
            }
        }

        // The shared map is saved only when non-empty; otherwise the key deleted at the start
        // stays absent.
        val roomJoinTimes = UserProfileHolder.instance.roomJoinTimes
        //刷新缓存的群相关时间戳
        if (!roomJoinTimes.isEmpty()) {
            Hawk.put<MutableMap<String, Long>>("room_join_time", roomJoinTimes)
        }

        // Cached marks are inserted before flushCache clears the cache; reversing the two calls
        // would drop them.
        MessageMarkDao.insertMamMarks(MamMessageHandler.getCache())
        MamMessageHandler.flushCache()

        // The success result is posted before the room loop below runs, so it does not wait for
        // that loop.
        CoroutineScope(Dispatchers.Main).launch {
            callback?.onProfileResult(0, user)
            callback = null
        }

        val roomManager = jaxmpp.f(o.a.b.a.a0.c.v.c_2::class.java)
        // Rooms for which L0 returns null are passed to N0 with the stored values; rooms it knows
        // whose f() is not_joined get h().
        for (room in RoomDao.getRoomsForUser(jaxmpp.d(), jaxmppJid)) {
            val roomObj = roomManager.L0(room.e())
            if (roomObj == null) {
                roomManager.N0(room.e().e(), room.e().d(), room.c())
            } else {
                if (o.a.b.a.a0.c.v.e_2.a.not_joined == roomObj.f()) {
                    roomObj.h()
                }
            }
        }
    }
}
