/*
 * Handles message stanzas that messageFilter selects: not groupchat and with no carbons-namespace
 * child. An error with type modify and code 406 goes to handle, and a 503 cancel error is only
 * logged. Any other error posts a progress event with finished 0 and cancels its timeout on a
 * coroutine. handle rebuilds a chat stanza and either re-saves an offline record or marks the
 * message read, then posts finished 1.
 */
package app.im.handler

import app.database.MessageDBManager
import app.database.UserStore
import app.presence.TimeoutManager
import app.util.AppLogger
import com.obrorio.well_message.event.MessageProgressChangedEvent
import com.obrorio.well_message.event.MucAdminEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import o.a.b.a.a0.d.b
import o.a.b.a.a0.d.e_2
import o.a.b.a.i_2

/**
 * 普通聊天消息
 */
class ReceivedMessageModule : o.a.b.a.a0.c.b<b>() {
    override fun P(): o.a.b.a.v.a {
        return messageFilter
    }

    /**
     * Error-type messages and group-admin messages are acted on; every other type is ignored.
     */
    override fun H0(message: b?) {
        if (message != null) {
            when (message.F()) {
                e_2.error -> {
                    AppLogger.d("收到错误消息:$message")
                    val element = message.c("error")
                    // A missing error child fails both tests and falls through to the last branch.
                    if (element != null && "modify" == element.a("type") && "406" == element.a("code")) {
                        ReceivedMessageModule.handle(message)
                    } else if ("503" == element?.a("code") && "cancel" == element.a("type")) {
                       AppLogger.d("服务不可用～～～")
                    } else {
                        // The lookup, the post and the timeout cancel run on Dispatchers.Default
                        // in that order. The !! requires the lookup to return an id for this D()
                        // and E().b().
                        CoroutineScope(Dispatchers.Default).launch {
                            if(message.E()!=null) {
                                val event = MessageProgressChangedEvent()
                                event.finished = 0
                                event.message_id =
                                    MessageDBManager.getMessageIdByServerId(
                                        message.D(),
                                        message.E().b().toString()
                                    )
                                EventBus.getDefault().post(event)
                                TimeoutManager.cancelTimeout(event.message_id!!)
                            }
                        }
                    }
                }
                // A group-admin message from a room the user is not in yet: its body carries is_code
                e_2.normal -> if (message.c("body")?.a("is_code") != null) EventBus.getDefault().post(MucAdminEvent(message))
                else -> {}
            }
        }
    }
    override fun b(): Void? = null

    companion object {
        val messageFilter = object : o.a.b.a.v.a {

            override fun a(criteria: o.a.b.a.v.a): o.a.b.a.v.a? {
                return  null
            }

            override fun b(element: o.a.b.a.z.b): Boolean {
                val type: String? = element.a("type")
                // Example: a message of type chat with no carbons child passes. Type groupchat, or
                // any result from f for the carbons namespace, is rejected, so carbon copies are
                // not handled here.
                return "message" == element.name && (type == null || type != "groupchat") &&

                        (element.f("urn:xmpp:carbons:2").isNullOrEmpty())
            }
        }

        /**
         * 处理服务器返回 406 的消息，更新本地记录及发送进度
         */
        fun handle(message: b) {
            // The new stanza starts with D(), C() and E() and chat type. H and J are set again
            // from stored profiles when an offline record exists.
            val newMessage = b.L()
            newMessage.I(message.D())
            newMessage.H(message.C())
            newMessage.J(message.E())
            newMessage.K(e_2.chat)
            val offlineId = MessageDBManager.getOfflineMessageId(
                message.D(),
                message.E().b().toString()
            )
            var msgId: Long? = null
            // A non-negative offline id means a stored offline message. Its pending timeout entry
            // is removed and its stored body is re-saved through insertSendMessage under that id.
            // Otherwise the message is marked read by server id and its local id is fetched.
            if (offlineId >= 0) {
                TimeoutManager.removePending(message.D())
                //离线消息
                val messageBean = MessageDBManager.getMessageBean(offlineId)
                // If the offline record is missing, msgId stays null, the event carries a null id,
                // and no timeout is cancelled.
                if (messageBean != null) {
                    newMessage.P(messageBean.body)
                    newMessage.J(
                        i_2.f(
                            UserStore.getProfileById(messageBean.buddy_id)!!.jid!!
                        )
                    )
                    newMessage.H(
                        i_2.f(
                            UserStore.getProfileById(messageBean.owner_id)!!.jid!!
                        )
                    )
                    MessageDBManager.insertSendMessage(
                        offlineId,
                        message.E().b().toString(),
                        newMessage,
                        1,
                        messageBean.body!!
                    )
                    msgId = offlineId
                }
            } else {
                MessageDBManager.markMessageRead(
                    message.D(),
                    message.E().b().toString()
                )
                msgId =
                    MessageDBManager.getMessageIdByServerId(
                        message.D(),
                        message.E().b().toString()
                    )
            }
            // finished is 1 whichever branch ran, unlike the 0 posted for other errors in H0.
            CoroutineScope(Dispatchers.Default).launch {
                val event = MessageProgressChangedEvent()
                event.finished = 1
                event.message_id = msgId
                EventBus.getDefault().post(event)
                event.message_id?.let { TimeoutManager.cancelTimeout(it) }
            }
        }
    }
}
