/*
 * Handles incoming one-to-one message stanzas and chat-state notifications, turning them into
 * database writes and EventBus events. In k0, a stanza with empty M() text and no file element
 * counts as chat-state only: each state it carries is posted as a ChatStateEvent and nothing is
 * stored. Any other stanza is saved under the string from E().b(), a receive event is raised for
 * newly saved stanzas without a "received" element, and stanzas whose C().b() and E().b() strings
 * match go to MessageHandler.dispatchMessage. The carbon callback does nothing and the chat-state
 * callback only logs.
 */
package app.im.handler

import android.text.TextUtils
import org.greenrobot.eventbus.EventBus
import android.util.Log
import app.database.MessageDBManager
import app.database.MessageHandler
import app.database.UserStore
import app.util.NotificationHelper
import com.obrorio.well_message.event.ChatStateEvent
import com.obrorio.well_message.event.SDMessageReceivedEvent
import com.obrorio.well_message.im.service.XMPPService
import o.a.b.a.n_2

/**
 * Inbound 1:1 message handling.
 */
class ChatMessageHandler : o.a.b.a.a0.c.q.e_2.d_2, o.a.b.a.a0.c.q.d_2.b, o.a.b.a.a0.c.q.g.b {

    private val tag = "MessageHandler"
    private val messageStore: MessageDBManager = MessageDBManager.instance
    private var listener: o.a.b.a.a0.c.a0.a? = null

    fun setListener(listener: o.a.b.a.a0.c.a0.a?) {
        this.listener = listener
    }

    override fun k0(sessionObject: n_2, session: o.a.b.a.a0.c.q.b?, stanza: o.a.b.a.a0.d.b) {
        // Filter unsupported types.
        if (stanza.F() == o.a.b.a.a0.d.e_2.normal || stanza.F() == o.a.b.a.a0.d.e_2.error) {
            return
        }

        val receipt = stanza.c("received")
        val body = stanza.c("body")
        val files = body?.e("file")

        // A stanza needs either non-empty M() text or a file element inside body to be stored;
        // anything else is only scanned for chat-state elements and then dropped by the return
        // below.
        if (TextUtils.isEmpty(stanza.M()) && files == null) {
            val chatStateElements = stanza.f(o.a.b.a.a0.c.q.g.a.XMLNS)
            if (chatStateElements != null) {
                for (element in chatStateElements) {
                    if (element != null) {
                        // Elements that fromElement cannot turn into a state are skipped, and so
                        // are senders with no stored profile, so a stanza can post zero or several
                        // ChatStateEvents.
                        val chatState = o.a.b.a.a0.c.q.g.a.fromElement(element)
                        if (chatState != null) {
                            val from = stanza.C()
                            val user = UserStore.getProfileByAccount(from.b().toString())
                            if (user != null) {
                                EventBus.getDefault().post(ChatStateEvent(user.id.toInt(), chatState.name))
                            }
                        }
                    }
                }
            }
            return
        }

        val to = stanza.E()
        val account = to.b().toString()
        // The stanza is stored under the recipient account string; the boolean result, not the
        // stanza content, decides whether a receive event follows.
        val saved = messageStore.saveMessage(account, stanza)

        // Receipts are still saved above but never raise a receive event, and neither does a
        // stanza that saveMessage reports as not saved.
        if (saved && receipt == null) {
            val currentJid = stanza.C().b().toString()
            val otherJid = if (account == currentJid) {
                stanza.E().b().toString()
            } else {
                stanza.C().b().toString()
            }

            // The profile is looked up by otherJid. In the background the event is kept by
            // XMPPService; otherwise it is posted through EventBus.getDefault().post.
            if (NotificationHelper.instance.isForeground) {
                val profile = UserStore.getProfileByAccount(otherJid)
                if (profile != null) {
                    XMPPService.setPendingEvent(SDMessageReceivedEvent(profile.id.toInt(), "chat"))
                }
            } else {
                val profile = UserStore.getProfileByAccount(otherJid)
                if (profile != null) {
                    EventBus.getDefault().post(SDMessageReceivedEvent(profile.id.toInt(), "chat"))
                }
            }
        }

        val self = stanza.C().b().toString()
        // Dispatch runs for both new and duplicate stanzas, since it does not depend on saved.
        if (self == stanza.E().b().toString()) {
            MessageHandler.dispatchMessage(stanza.n(), stanza)
        }
    }

    override fun D(
        sessionObject: n_2,
        carbonType: o.a.b.a.a0.c.q.d_2.a,
        msg: o.a.b.a.a0.d.b,
        session: o.a.b.a.a0.c.q.b?
    ) {
        // Carbon handling is a no-op here.
    }

    /**
     * Only logs; a null session gives a null jid in the message, and any exception while reading
     * it is caught and logged, so this callback does not throw.
     */
    override fun E(sessionObject: n_2, session: o.a.b.a.a0.c.q.b?, state: o.a.b.a.a0.c.q.g.a) {
        try {
            val jid = session?.a()
            Log.v(tag, "received chat state chaged event for $jid, new state = $state")
        } catch (e: Exception) {
            Log.e(tag, "Exception handling received chat state change event", e)
        }
    }
}
