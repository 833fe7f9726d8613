/*
 * Handles incoming message stanzas that carbonFilter accepts, which are those whose type attribute
 * equals the name of e_2.chat. When C().b() and E().b() match, H0 unwraps the sent and forwarded
 * carbon envelope and passes the inner message to processCarbonCopy. processCarbonCopy saves that
 * message and posts a MAMMessageEvent for the matching single-chat conversation. When C().b() is
 * the literal xmpp.example, H0 instead calls H with E() on the same stanza.
 */
package app.im.handler

import android.text.TextUtils
import app.database.MessageDBManager
import app.database.UserStore
import app.util.AppLogger
import app.util.UserProfileHolder
import com.obrorio.well_message.event.MAMMessageEvent
import org.greenrobot.eventbus.EventBus
import o.a.b.a.a0.d.b
import o.a.b.a.a0.d.d_2
import o.a.b.a.a0.d.e_2

class CarbonCopyHandler : o.a.b.a.a0.c.b<b>() {
    override fun P(): o.a.b.a.v.a {
        return carbonFilter
    }

    override fun H0(message: b?) {
        if (message != null) {
            if (message.C().b().toString() == message.E().b().toString()) {
                AppLogger.d("同账号其他端发消息，同步：$message")
                // The envelope is unwrapped only when both sides match. A missing sent, forwarded
                // or message child ends the chain through the ?. calls, and nothing is processed.
                val sent: o.a.b.a.z.b? = message.q("sent", "urn:xmpp:carbons:2")

                val forwarded = sent?.q("forwarded", "urn:xmpp:forward:0")

                val elemMsg = forwarded?.c("message")

                if (elemMsg != null) {
                    // d_2.y turns the raw inner element into a stanza, and the cast requires it to
                    // be a b.
                    processCarbonCopy(d_2.y(elemMsg) as b)
                }

            } else if ("xmpp.example" == message.C().b().toString()) {
                message.H(message.E())
            }
        }
    }

    /**
     * 处理从同账号其他设备发出的消息（Carbon Copy消息）
     */
    fun processCarbonCopy(message: b) {
        // A carbon with an empty M() is dropped before anything is saved.
        if (TextUtils.isEmpty(message.M())) return

        // 保存到数据库
        val account = message.C().b().toString()
        MessageDBManager.saveIncomingMessage(account, message, true)
        val sendId = message.E().b().toString()
        // The message is saved either way, but the event is posted only when a profile exists for
        // E().b() and a chat conversation exists for that buddy.
        val buddy = UserStore.getProfileByAccount(sendId)
        if (buddy != null) {
            val buddyId = buddy.id.toInt()
            val conversation = MessageDBManager.getSingleConversation(
                buddyId,
                UserProfileHolder.userProfile!!.jid!!,
                "chat"
            )
            if (conversation != null) {
                EventBus.getDefault().post(MAMMessageEvent(conversation))
            }
        }
    }
    override fun b(): Void? = null



    companion object {
        /**
         * Matching uses only the type attribute, so a stanza with no type never matches. a is a
         * no-op that returns null.
         */
        val carbonFilter = object : o.a.b.a.v.a {
            override fun a(criteria: o.a.b.a.v.a): o.a.b.a.v.a? {
                return null
            }

            override fun b(element: o.a.b.a.z.b): Boolean {
                val type: String? = element.a("type")
                return e_2.chat.name == type
            }
        }
    }
}
