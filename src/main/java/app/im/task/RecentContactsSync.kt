package app.im.task

import android.text.TextUtils
import app.database.MessageDBManager
import app.database.MessageMarkDao
import app.database.RoomDao
import app.im.handler.MamMessageHandler
import app.presence.IqRequests
import app.storage.PreferenceStore
import app.util.DateUtil
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.UserProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tigase.jaxmpp.android.Jaxmpp
import tigase.jaxmpp.core.client.AsyncCallback
import tigase.jaxmpp.core.client.JID
import tigase.jaxmpp.core.client.UIDGenerator
import tigase.jaxmpp.core.client.XMPPException
import tigase.jaxmpp.core.client.exceptions.JaxmppException
import tigase.jaxmpp.core.client.xml.ElementFactory
import tigase.jaxmpp.core.client.xmpp.modules.muc.MucModule
import tigase.jaxmpp.core.client.xmpp.modules.muc.Room
import tigase.jaxmpp.core.client.xmpp.stanzas.IQ
import tigase.jaxmpp.core.client.xmpp.stanzas.Message
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza
import tigase.jaxmpp.core.client.xmpp.stanzas.StanzaType

class RecentContactsSync(
    private val jaxmpp: Jaxmpp,
    var callback: UserProfileCallback?,
    val user: UserProfile
) : ImTask {
    private val recentContactsNode = "sddz:recent-contacts"

    override fun run() {
        val query = IqRequests.buildQuery(recentContactsNode)

        val iq = IQ.create()
        iq.setType(StanzaType.get)
        iq.setTo(JID.jidInstance(IqRequests.sessionManagerJid))
        iq.setId(UIDGenerator.next())
        iq.addChild(query)

        jaxmpp.send(iq, object : AsyncCallback {
            override fun onError(stanza: Stanza?, error: XMPPException.ErrorCondition?) {
                // Ignore
            }

            override fun onTimeout() {
                // No op
            }

            override fun onSuccess(stanza: Stanza?) {
                if (stanza == null) {
                    return
                }

                syncRecentContacts(stanza)
            }
        })
    }

    private fun syncRecentContacts(
        stanza: Stanza
    ) {
        //清除缓存的群相关时间戳
        PreferenceStore.delete("room_join_time")

        val childRecentContacts = stanza.getFirstChild("recent_contacts") ?: return
        val jaxmppJid = jaxmpp.sessionObject.userBareJid.toString()
        var welcomedNull = false
        val children = childRecentContacts.getChildren("message")

        if (children != null) {
            for (childMessage in children) {
                val childMsg = Stanza.create(childMessage) as Message
                // 只要收到过任何历史消息，就不再发送 welcome 查询
                welcomedNull = true

                if (TextUtils.isEmpty(childMsg.id)) {
                    continue
                }

                val id = MessageDBManager.getMessageIdByServerId(childMsg.id, jaxmppJid)

                if (id != -1L) {
                    continue
                }

                if (childMsg.getFirstChild("body")?.getAttribute("xmlns") == "sddz:delete-message") {
                    continue
                }

                if (childMsg.getFirstChild("body") != null && TextUtils.isEmpty(childMsg.getFirstChild("body").value)) {
                    continue
                }

                if (
                    childMsg.getFirstChild("subject") != null &&
                    TextUtils.isEmpty(childMsg.getFirstChild("subject").value)
                ) {
                    continue
                }

                if (childMsg.from.domain == "muc.xmpp.example") {
                    var roomJoinTime: Long
                    val childDelay = childMsg.getFirstChild("delay")
                    if (childDelay != null) {
                        val stamp = childDelay.getAttribute("stamp")
                        roomJoinTime = DateUtil.instance.parseTimestamp(stamp)
                    } else {
                        val childTime = childMsg.getAttribute("time")
                        if (childTime != null){
                            roomJoinTime = childTime.toLong()
                        }else{
                            roomJoinTime = DateUtil.instance.currentMillis
                        }
                    }

                    val roomJoinTimes = UserProfileHolder.instance.roomJoinTimes
                    val time = roomJoinTimes[childMsg.from.bareJid.toString()]

                    if (time == null || time > roomJoinTime) {
                        roomJoinTimes[childMsg.from.bareJid.toString()] = roomJoinTime
                    }
                }

                MamMessageHandler.storeMessage(childMsg, jaxmppJid)
            }
        }

        if (!welcomedNull) {
            try {
                //没有聊天记录时，向服务器发送 welcome 查询
                val welcomedIQ = IQ.create()
                welcomedIQ.setType(StanzaType.get)
                welcomedIQ.setTo(JID.jidInstance(IqRequests.sessionManagerJid))
                val query = ElementFactory.create("query", "0", "sddz:welcome")
                welcomedIQ.addChild(query)
                jaxmpp.context.writer.write(welcomedIQ)
            } catch (e: JaxmppException) {
                e.printStackTrace()
            }
        }

        val roomJoinTimes = UserProfileHolder.instance.roomJoinTimes
        //刷新缓存的群相关时间戳
        if (!roomJoinTimes.isEmpty()) {
            PreferenceStore.put<MutableMap<String, Long>>("room_join_time", roomJoinTimes)
        }

        MessageMarkDao.insertMamMarks(MamMessageHandler.getCache())
        MamMessageHandler.flushCache()

        CoroutineScope(Dispatchers.Main).launch {
            callback?.onProfileResult(0, user)
            callback = null
        }

        val roomManager = jaxmpp.getModule(MucModule::class.java)
        for (room in RoomDao.getRoomsForUser(jaxmpp.context, jaxmppJid)) {
            val roomObj = roomManager.getRoom(room.roomJid)
            if (roomObj == null) {
                roomManager.join(room.roomJid.localpart, room.roomJid.domain, room.nickname)
            } else {
                if (Room.State.not_joined == roomObj.state) {
                    roomObj.rejoin()
                }
            }
        }
    }
}
