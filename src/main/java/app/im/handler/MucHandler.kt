/*
 * Handles group chat traffic: room state and occupant changes, incoming room messages, room errors
 * and room joins. The main path is v, which skips error messages, records subject changes, and
 * then either saves a new message or reconciles it with an existing stored copy using
 * MessageDBManager. After storage it may park the message in MucMessageCache while
 * IqRequests.isBusy is set and the room is unknown locally; otherwise it raises one of three
 * events: a receive notification, a MAMMessageEvent for the conversation, or a finished
 * MessageProgressChangedEvent that also clears the message's TimeoutManager entry. p0 passes
 * messages still pending in TimeoutManager back to room.j for the room that was joined.
 */
package app.im.handler

import android.text.TextUtils
import org.greenrobot.eventbus.EventBus
import android.util.Log
import app.database.MessageDBManager
import app.database.RoomDao
import app.database.UserStore
import app.presence.FileMessageCodec
import app.presence.IqRequests
import app.presence.MucMessageCache
import app.presence.TimeoutManager
import app.util.AppLogger
import app.util.NotificationHelper
import app.util.UserProfileHolder
import com.obrorio.well_message.event.MAMMessageEvent
import com.obrorio.well_message.event.MessageProgressChangedEvent
import com.obrorio.well_message.event.SDMessageReceivedEvent
import com.obrorio.well_message.im.service.XMPPService
import o.a.b.a.n_2
import java.util.Date

/**
 * Inbound group chat message handling.
 */
class MucHandler : o.a.b.a.a0.c.v.c_2.k_2, o.a.b.a.a0.c.v.c_2.t, o.a.b.a.a0.c.v.c_2.j_2,
    o.a.b.a.a0.c.v.c_2.s, o.a.b.a.a0.c.v.c_2.q, o.a.b.a.a0.c.v.c_2.p, o.a.b.a.a0.c.v.c_2.l_2 {

    private val tag = "MucHandler"

    override fun s0(
        sessionObject: n_2,
        room: o.a.b.a.a0.c.v.e_2,
        oldState: o.a.b.a.a0.c.v.e_2.a,
        newState: o.a.b.a.a0.c.v.e_2.a
    ) {
        AppLogger.Logger2.debug(tag, "room ${room.e()} changed state from $oldState to $newState")
    }

    override fun e0(sessionObject: n_2, room: o.a.b.a.a0.c.v.e_2, presence: o.a.b.a.a0.d.c_2, occupant: String?) {
        AppLogger.Logger2.info(tag, "${sessionObject.f()}:群聊已经存在$presence")
    }

    override fun i(
        sessionObject: n_2,
        room: o.a.b.a.a0.c.v.e_2,
        occupant: o.a.b.a.a0.c.v.d_2,
        presence: o.a.b.a.a0.d.c_2,
        xMucUserElement: o.a.b.a.a0.c.v.f_2
    ) {
        try {
            // Status codes are checked only when occupant.a() equals room.c(); for any other
            // occupant nothing is logged.
            if (occupant.a() == room.c()) {
                if (xMucUserElement.y() == null) {
                    return
                }
                when {
                    xMucUserElement.y().contains(301) -> AppLogger.Logger2.print("你被禁止进入房间")
                    xMucUserElement.y().contains(307) -> AppLogger.Logger2.print("你被踢出房间")
                    xMucUserElement.y().contains(321) -> AppLogger.Logger2.print("由于从属关系的改变，您被带离了房间")
                    xMucUserElement.y().contains(322) -> AppLogger.Logger2.print("您已从会议室中移出，因为会议室已更改为“仅限会员”，您不是会员")
                    xMucUserElement.y().contains(332) -> AppLogger.Logger2.print("由于MUC服务正在关闭，您已离开房间")
                }
            }
        } catch (e: o.a.b.a.z.f_2) {
            Log.e(tag, "Exception handling", e)
        }
    }

    override fun v(
        sessionObject: n_2,
        msg: o.a.b.a.a0.d.b,
        room: o.a.b.a.a0.c.v.e_2,
        occupant: String?,
        timestamp: Date
    ) {
        val messageStore = MessageDBManager.instance
        try {
            if (msg.F() == o.a.b.a.a0.d.e_2.error) {
                return
            }

            val body = msg.c("body")
            val files = body?.e("file")

            // With no text and no file, a message with empty N() is dropped, while one with N()
            // updates the stored room subject and then falls through to the save logic below.
            if (TextUtils.isEmpty(msg.M()) && files == null) {
                if (TextUtils.isEmpty(msg.N())) {
                    return
                }
                val subject = FileMessageCodec.unescape(msg.N())
                messageStore.updateRoomSubject(room.e().toString(), subject)
                AppLogger.Logger2.print("修改${room.e()} $subject 公告")
            }

            val account = msg.E().b().toString()

            var dupId: Long = -1
            var offId: Long = -1
            var id: Long? = null
            var saved = false

            // A negative result means no stored copy exists; 0 or more means this message was seen
            // before and is reconciled instead of saved again.
            dupId = messageStore.findDuplicateMessageId(msg.D(), account, msg)
            if (dupId < 0) {
                saved = messageStore.saveMessage(account, msg)
                val user = UserStore.getProfileByAccount(account)
                // After a fresh save, a message the current user's profile has already read stops
                // here, so it raises no event and is not cached.
                if (messageStore.isReadByUser(msg.D(), user?.id)) {
                    return
                }
                id = null
            } else {
                // Example: dupId = 42 and getOfflineMessageId gives -1, so id becomes 42 and the
                // message is marked read; if it instead gives 7, id becomes 7 and the stored row
                // 42 is rewritten through insertSafeMucMessage.
                offId = messageStore.getOfflineMessageId(msg.D(), account)
                if (offId >= 0) {
                    id = offId
                    messageStore.insertSafeMucMessage(dupId, account, msg, 1, true, 0)
                } else {
                    id = dupId
                    messageStore.markMessageRead(msg.D(), account)
                }
            }

            // The message is already stored at this point; caching only holds it back from event
            // handling until room data exists locally.
            if (IqRequests.isBusy && RoomDao.getRoomByJid(room.e().toString()) == null) {
                AppLogger.Logger2.print("正在更新数据中，加入缓存等待")
                MucMessageCache.addPendingMessage(msg.D(), msg)
                return
            }

            // A duplicate id of exactly 0 fails dupId > 0, so such a message raises no event, nor
            // does a fresh message that saveMessage did not save.
            if (saved || dupId > 0) {
                // When the E().b() string differs from C().e(), a receive event is raised, stored
                // via XMPPService when isForeground is true and posted on EventBus otherwise.
                if (msg.E().b().toString() != msg.C().e()) {
                    if (NotificationHelper.instance.isForeground) {
                        val roomJid = msg.C().b().toString()
                        val chatRoom = RoomDao.getRoomByJid(roomJid)
                        if (chatRoom != null) {
                            XMPPService.setPendingEvent(SDMessageReceivedEvent(chatRoom.id, "groupchat"))
                        }
                    } else {
                        val roomJid = msg.C().b().toString()
                        val chatRoom = RoomDao.getRoomByJid(roomJid)
                        if (chatRoom != null) {
                            EventBus.getDefault().post(SDMessageReceivedEvent(chatRoom.id, "groupchat"))
                        }
                    }
                } else if (dupId < 0) {
                    val roomJid = msg.C().b().toString()
                    val chatRoom = RoomDao.getRoomByJid(roomJid)
                    if (chatRoom != null) {
                        val session = messageStore.getSingleConversation(
                            chatRoom.id,
                            UserProfileHolder.instance.userProfile!!.jid!!,
                            "groupchat"
                        )
                        if (session != null) {
                            EventBus.getDefault().post(MAMMessageEvent(session))
                        }
                    }
                } else {
                    TimeoutManager.removePending(msg.D())
                    val event = MessageProgressChangedEvent()
                    event.finished = 1
                    event.message_id = id

                    EventBus.getDefault().post(event)
                    TimeoutManager.cancelTimeout(id!!)
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "Exception handling received MUC message", e)
        }
    }

    override fun q0(
        sessionObject: n_2,
        msg: o.a.b.a.a0.d.b,
        room: o.a.b.a.a0.c.v.e_2,
        occupant: String?,
        timestamp: Date
    ) {
        try {
            AppLogger.Logger2.debug(tag, "Error from room ${room.e()}, error = ${msg.k()}")
        } catch (ignored: o.a.b.a.z.f_2) {
        }
    }

    override fun p0(sessionObject: n_2, room: o.a.b.a.a0.c.v.e_2, nickname: String?) {
        // Each pending message whose E().b() equals this room's e() is handed to room.j on join;
        // messages for other rooms stay pending.
        for ((_, msg) in TimeoutManager.getPendingMessages()) {
            if (room.e() == msg.E().b()) {
                room.j(msg)
            }
        }
    }

    /**
     * Room callback with no handling; the event is ignored.
     */
    override fun x0(sessionObject: n_2, room: o.a.b.a.a0.c.v.e_2) {
    }
}
