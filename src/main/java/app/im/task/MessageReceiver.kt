/*
 * Builds stanzas whose body carries the callended string, and stores incoming chat and group
 * messages. Both factories address a stanza with the current user's jid and a peer jid, and mark
 * the body with a task tag. Both handlers store a stanza under the current user's jid. Only when
 * MessageDBManager returns true do they look up the room or peer and post SDMessageReceivedEvent.
 */
package app.im.task

import app.database.MessageDBManager
import app.database.RoomDao
import app.database.UserStore
import app.util.AppContext
import app.util.UserProfileHolder
import com.google.gson.JsonParser
import com.obrorio.well_message.R
import com.obrorio.well_message.event.SDMessageReceivedEvent
import io.rong.calllib.RongCallSession
import org.greenrobot.eventbus.EventBus
import o.a.b.a.a0.d.b
import o.a.b.a.a0.d.e_2
import o.a.b.a.i_2
import o.a.b.a.o_2
import o.a.b.a.z.d_2

class MessageReceiver : ImTask {
    companion object MessageFactory {
        fun createCallNoticeMessage(callSessionEvent: RongCallSession): b {
            val message = b.L()
            val currentUser = UserProfileHolder.userProfile!!
            message.J(i_2.f(currentUser.jid))
            message.K(e_2.normal)
            message.I(o_2.a())
            message.h("jabber:client")

            // extra must be a JSON object with a string buddyJid. Malformed JSON, a non-object or
            // a missing key throws before the stanza is returned.
            val element = JsonParser.parseString(callSessionEvent.extra)

            val buddyJid = element.asJsonObject["buddyJid"]
            message.H(i_2.f(buddyJid.asString))
            val body = d_2.a("body")
            body.p(AppContext.instance.application.getString(R.string.callended))
            body.h(CallNoticeTask.tag)
            message.i(body)
            return message
        }

        fun createCallerMessage(callSessionEvent: RongCallSession): b {
            val message = b.L()
            val currentUser = UserProfileHolder.userProfile!!
            message.J(i_2.f(currentUser.jid))
            message.K(e_2.normal)
            message.I(o_2.a())
            message.h("jabber:client")
            val userId = callSessionEvent.callerUserId
            // callerUserId must parse as an Int and map to a stored profile, or this throws.
            val user = UserStore.getProfileById(userId.toInt())!!
            message.H(i_2.f(user.jid))
            val body = d_2.a("body")
            body.p(AppContext.instance.application.getString(R.string.callended))
            body.h(CallerNoticeTask.tag)
            message.i(body)
            return message
        }
    }

    override fun run() {
        super.run()
    }

    fun handleGroupMessage(stanza: b) {
        val currentUser = UserProfileHolder.userProfile!!
        // This requires a current profile with a jid. Unlike handleChatMessage, it throws rather
        // than skipping when none is set.
        val res = MessageDBManager.insertReceivedMessage(currentUser.jid!!, stanza)
        if (res) {
            val from = stanza.C()
            val roomJid = from.b().toString()
            // If no room matches, the message stays stored but no event is posted.
            RoomDao.getRoomByJid(roomJid)?.apply {
                EventBus.getDefault().post(
                    SDMessageReceivedEvent(
                        id,
                        "groupchat"
                    )
                )
            }
        }

    }

    fun handleChatMessage(stanza: b) {
        UserProfileHolder.userProfile?.apply {
            val res = MessageDBManager.insertReceivedMessage(jid!!, stanza)
            if (res) {
                // Whichever address differs from the current user's jid becomes the peer: when
                // C().b() matches it, E().b() is used instead.
                val peerJid = if (jid!! == stanza.C().b().toString()) {
                    stanza.E().b().toString()
                } else {
                    stanza.C().b().toString()
                }
                UserStore.getProfileByAccount(peerJid)?.apply {
                    // Inside this nested apply, id is the peer profile's id, not the current
                    // user's.
                    EventBus.getDefault().post(
                        SDMessageReceivedEvent(
                            id.toInt(),
                            "chat"
                        )
                    )
                }
            }
        }
    }
}
