package app.presence

import android.text.TextUtils
import app.database.MessageDBManager
import app.database.RoomDao
import app.download.ProgressListener
import app.im.task.FileUploadTask
import app.util.AppLogger
import app.util.NetworkState
import app.util.UserProfileHolder
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.FileBean
import com.obrorio.well_message.bean.MessageBean
import com.obrorio.well_message.event.MessageProgressChangedEvent
import com.obrorio.well_message.event.NetStateChangeEvent
import com.obrorio.well_message.event.SDMessageReceivedEvent
import com.obrorio.well_message.im.service.XMPPService
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import o.a.b.a.a0.c.t.a
import o.a.b.a.a0.d.b
import o.a.b.a.i_2
import o.a.b.a.o_2
import java.io.File

/**
 * 消息发送器 - 处理消息发送业务逻辑
 */
class MessageSender {

    /**
     * HTML escaping is disabled so characters such as <, > and & in message XML reach the JS
     * callbacks unchanged; every callback in this class serializes through this instance.
     */
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    /**
     * Every JS callback is launched on this main-dispatcher scope, so onCallBack runs on the main
     * thread whichever thread the send method was called on.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * 生成离线ID
     */
    fun generateOfflineId(): String {
        // sendFile tests for this "offline_" prefix to decide that a stored file message never got
        // a real file id and must be uploaded.
        return "offline_" + o_2.a()
    }

    /**
     * 提取文件ID
     */
    fun extractFileId(url: String?): String? {
        // A null URL gives null, which leaves the corresponding FileBean id null.
        if (url == null) return null
        // The second-to-last segment is taken, e.g. "x/files/abc123/name.jpg" splits into four
        // parts and yields "abc123"; a string without "/" is returned whole.
        val split = url.split("/")
        return if (split.size == 1) split.first() else split[split.size - 2]
    }

    /**
     * 发送文件
     */
    fun sendFile(json: String, oldMsgId: Long, omemoEncryptableMessage: b, call: CallBackFunction, baseJSBean: BaseJSBean<MessageBean>, type: String, jaxmpp: o.a.a.b?) {
        val fileBean = FileMessageCodec.parseFileBean(json)
        // The id is captured before it may be cleared below, so progress events can still be keyed
        // by the placeholder id the caller already holds.
        val offlineId = fileBean.id
        
        // Placeholder ids and every resend (oldMsgId other than -1) clear both ids, which forces a
        // fresh upload; a first send with a real id skips uploading.
        if (offlineId != null && (offlineId.startsWith("offline_") || oldMsgId != -1L)) {
            fileBean.id = null
            fileBean.thumb_id = null
        }

        // The !! throws if jaxmpp is null; both callers reach sendFile only after their
        // null/connected check has passed.
        val httpFileUploadModule: a = jaxmpp!!.f(a::class.java)
        val fileUploadTask = FileUploadTask(httpFileUploadModule)
        // 没有文件ID时需要先上传
        val needUpload = TextUtils.isEmpty(fileBean.id)
        var item: a.a_2? = null
        var thumbItem: a.a_2? = null
        
        // 申请上传槽位
        if (needUpload) {
            val thumbPath = fileBean.thumb_path
            if (thumbPath != null) {
                // The thumbnail slot is requested before the main file; if no slot is granted,
                // thumb_id stays as it is and no thumbnail upload happens later.
                thumbItem = fileUploadTask.requestUploadSlot("application/octet-stream", thumbPath)
                if (thumbItem != null) {
                    fileBean.thumb_id = extractFileId(thumbItem.a())
                }
            }
            // path must be non-null whenever an upload is needed, otherwise !! throws.
            item = fileUploadTask.requestUploadSlot("application/octet-stream", fileBean.path!!)
            if (item != null) {
                fileBean.id = extractFileId(item.a())
            }
        }
        
        // The body is set with the ids from the granted slots before the database write, so the
        // stored row already holds them while the upload is still running.
        omemoEncryptableMessage.P(FileMessageCodec.toElement(fileBean).k())
        
        // 数据库操作
        val id = when {
            // A resend keeps its existing row; "chat" uses insertSendMessage and any other type
            // ("groupchat" from sendRoomMessage) uses insertMessage, matching the offline branches
            // of the two callers.
            oldMsgId != -1L -> oldMsgId
            "chat" == type -> MessageDBManager.insertSendMessage(-1, UserProfileHolder.getUserProfile()!!.jid!!, omemoEncryptableMessage, 0, FileMessageCodec.toElement(fileBean).k())
            else -> MessageDBManager.insertMessage(-1, UserProfileHolder.getUserProfile()!!.jid!!, omemoEncryptableMessage, 0, false, 0, FileMessageCodec.toElement(fileBean).k())
        }
        
        // JS回调
        baseJSBean.Data = MessageDBManager.getMessageBean(id)
        // The caller is answered before the upload starts, so the message appears immediately and
        // progress arrives later as events.
        scope.launch { call.onCallBack(gson.toJson(baseJSBean)) }
        
        // 上传文件 + 缩略图
        if (needUpload) {
            // Null means no thumbnail slot was granted, which is not treated as a failure below.
            val thumbUploaded: Boolean?
            val fileUploaded = if (item != null) {
                // A null result (no main slot) is treated below the same as a failed upload.
                fileUploadTask.uploadFile(item, "application/octet-stream",
                    File(fileBean.path!!),
                    object : ProgressListener {
                        override fun onProgress(finished: Long, size: Long, done: Boolean) {
                            val event = MessageProgressChangedEvent()
                            // Events carry the original placeholder id when there was one, else
                            // the new server file id, so listeners can match them to what they
                            // already display.
                            event.id = if (TextUtils.isEmpty(offlineId)) fileBean.id else offlineId
                            event.message_id = id
                            event.size = size
                            event.finished = finished
                            EventBus.getDefault().post(event)
                        }
                    })
            } else null
            
            thumbUploaded = if (thumbItem != null) {
                fileUploadTask.uploadFile(thumbItem, "application/octet-stream", File(fileBean.thumb_path!!), null)
            } else null
            
            // The send is abandoned when the main slot or main upload failed, or a granted
            // thumbnail slot failed to upload; a finished=0 event flags the row and no timeout is
            // scheduled.
            if (fileUploaded == null || !fileUploaded || (thumbUploaded != null && !thumbUploaded)) {
                val event = MessageProgressChangedEvent()
                event.finished = 0L
                event.message_id = id
                EventBus.getDefault().post(event)
                return
            }
            // The body is stored again only after both uploads succeeded.
            MessageDBManager.updateMessageBody(id, FileMessageCodec.toElement(fileBean).k())
        }
        
        val plainGson = Gson()
        // A JSON round trip makes a separate copy, so stripping local fields does not change
        // fileBean, which the progress listener still reads.
        val sentFileBean = plainGson.fromJson(plainGson.toJson(fileBean), FileBean::class.java)
        // Local paths and message_id are removed only from the outgoing body; the stored row keeps
        // them.
        sentFileBean.thumb_path = null
        sentFileBean.path = null
        sentFileBean.message_id = null
        omemoEncryptableMessage.P(FileMessageCodec.toElement(sentFileBean).k())
        
        // The timeout is keyed by the stored row, as for text messages.
        TimeoutManager.scheduleTimeout(id)
        // The timeout is scheduled before sending, so a reply arriving quickly cannot come before
        // it is set.
        jaxmpp.d().d().a(omemoEncryptableMessage)
    }

    /**
     * 发送单聊消息
     */
    fun sendOneToOne(oldMsgId: Long, account: String, body: String, call: CallBackFunction, sendMsgType: ChatItemType?, jaxmpp: o.a.a.b?) {
        // The recipient comes from account; the sender on the next lines comes from the stored
        // profile, and !! throws if there is none.
        val jid = i_2.f(account)
        val msg = b.L()
        msg.J(jid)
        msg.H(i_2.f(UserProfileHolder.getUserProfile()!!.jid))
        msg.K(o.a.b.a.a0.d.e_2.chat)
        msg.P(body)
        
        var bean: MessageBean? = null
        // A new message gets an id from o_2.a(); a resend reuses the stored server_id, so the
        // resent stanza carries the same id as the first attempt.
        if (oldMsgId == -1L) {
            msg.I(o_2.a())
        } else {
            bean = MessageDBManager.getMessageBean(oldMsgId)
            if (bean != null) {
                MessageDBManager.markOfflineMessage(oldMsgId)
                msg.I(bean.server_id)
            }
        }
        
        msg.i(IqRequests.buildAmp())
        // Plain text (ChatItemType.message) gets only the AMP element; any other type, including
        // null, also gets the receipts element.
        if (sendMsgType != ChatItemType.message) {
            msg.i(IqRequests.buildReceipts())
        }
        
        // The steps below work on message, not msg, so elements added after this point go only to
        // message.
        val message = o.a.b.a.a0.c.w.a(msg)
        message.i(o.a.b.a.z.d_2.b(o.a.b.a.a0.c.q.g.a.active.name, null, o.a.b.a.a0.c.q.g.a.XMLNS))
        val baseJSBean = BaseJSBean<MessageBean>()
        
        // 未连接或服务未就绪时先存入本地
        if (jaxmpp == null || !jaxmpp.k() || !XMPPService.isLoggedIn()) {
            var xml = body
            var messageId = oldMsgId
            // Only new messages are inserted here; on a resend the row already exists and Data
            // stays null in the callback.
            if (oldMsgId == -1L) {
                if (sendMsgType == ChatItemType.file) {
                    val fileBean = FileMessageCodec.parseFileBean(body)
                    // Placeholder ids with the "offline_" prefix make a later sendFile upload the
                    // file and thumbnail.
                    fileBean.id = generateOfflineId()
                    if (!TextUtils.isEmpty(fileBean.thumb_path)) {
                        fileBean.thumb_id = generateOfflineId()
                    }
                    xml = FileMessageCodec.toElement(fileBean).k()
                    message.P(xml)
                }
                messageId = MessageDBManager.insertSendMessage(oldMsgId, UserProfileHolder.getUserProfile()!!.jid!!, message, 0, xml)
                baseJSBean.Data = MessageDBManager.getMessageBean(messageId)
            }
            
            scope.launch { call.onCallBack(gson.toJson(baseJSBean)) }
            
            // On a connected network (only the login is missing) non-file messages are queued
            // under message.D(); with no network, a finished=0 event marks the row failed.
            if (NetworkState.isConnected()) {
                if (sendMsgType != ChatItemType.file) {
                    TimeoutManager.putPending(message.D(), message)
                }
            } else {
                val event = MessageProgressChangedEvent()
                event.finished = 0L
                event.message_id = messageId
                EventBus.getDefault().post(event)
            }
            // Listeners get the current network state on every offline attempt, whichever case
            // above applied.
            EventBus.getDefault().post(NetStateChangeEvent(NetworkState.getNetworkType(), NetworkState.isConnected()))
            return
        }
        
        try {
            if (sendMsgType == ChatItemType.file) {
                // Files are handed to sendFile with type "chat", which does its own insert,
                // callback and timeout.
                sendFile(body, oldMsgId, message, call, baseJSBean, "chat", jaxmpp)
                return
            }
            
            if (oldMsgId == -1L) {
                // On a resend, bean comes from the lookup above; if that row was missing, Data is
                // null and no timeout is scheduled.
                bean = MessageDBManager.getMessageBean(MessageDBManager.insertSendMessage(oldMsgId, UserProfileHolder.getUserProfile()!!.jid!!, message, 0, body))
            }
            baseJSBean.Data = bean
            baseJSBean.Data?.let { data ->
                TimeoutManager.scheduleTimeout(data.id)
            }
            jaxmpp.f(o.a.b.a.a0.c.q.e_2::class.java)?.Q0(message)
            scope.launch { call.onCallBack(gson.toJson(baseJSBean)) }
        } catch (e: o.a.b.a.x.a) {
            e.printStackTrace()
        }
    }

    /**
     * 发送群聊消息
     */
    fun sendRoomMessage(oldMsgId: Long, roomJid: String, body: String, call: CallBackFunction, sendMsgType: ChatItemType?, jaxmpp: o.a.a.b?) {
        val msg = b.L()
        var bean: MessageBean? = null
        
        // Unlike sendOneToOne, a resend whose row is missing still gets a fresh id from o_2.a().
        if (oldMsgId != -1L) {
            bean = MessageDBManager.getMessageBean(oldMsgId)
            if (bean != null) {
                MessageDBManager.markOfflineMessage(oldMsgId)
                msg.I(bean.server_id)
            } else {
                msg.I(o_2.a())
            }
        } else {
            msg.I(o_2.a())
        }
        
        msg.J(i_2.f(roomJid))
        msg.K(o.a.b.a.a0.d.e_2.groupchat)
        msg.P(body)
        msg.H(i_2.i(o.a.b.a.d_2.a(roomJid), UserProfileHolder.getUserProfile()!!.jid!!))
        val baseJSBean = BaseJSBean<MessageBean>()
        // room is null when jaxmpp is null or no room is found for roomJid; either case counts as
        // not joined below.
        val mucModule = jaxmpp?.f(o.a.b.a.a0.c.v.c_2::class.java)
        val room = mucModule?.L0(o.a.b.a.d_2.a(roomJid))
        
        // 未连接、未加入群或服务未就绪时先存入本地
        if (jaxmpp == null || !jaxmpp.k() || room?.f() != o.a.b.a.a0.c.v.e_2.a.joined || !XMPPService.isLoggedIn()) {
            var xml = body
            var messageId = oldMsgId
            if (oldMsgId == -1L) {
                if (sendMsgType == ChatItemType.file) {
                    val fileBean = FileMessageCodec.parseFileBean(body)
                    fileBean.id = generateOfflineId()
                    if (!TextUtils.isEmpty(fileBean.thumb_path)) {
                        fileBean.thumb_id = generateOfflineId()
                    }
                    xml = FileMessageCodec.toElement(fileBean).k()
                    msg.P(xml)
                }
                messageId = MessageDBManager.insertMessage(oldMsgId, UserProfileHolder.getUserProfile()!!.jid!!, msg, 0, false, 0, xml)
                baseJSBean.Data = MessageDBManager.getMessageBean(messageId)
            }
            
            scope.launch { call.onCallBack(gson.toJson(baseJSBean)) }
            
            // When the room is not joined, the message is flagged failed, room?.h() is called on
            // the room and no net-state event is posted; the pending queue is used only for a
            // joined room that lacks connection or login.
            if (room?.f() != o.a.b.a.a0.c.v.e_2.a.joined) {
                val event = MessageProgressChangedEvent()
                event.finished = 0L
                event.message_id = messageId
                EventBus.getDefault().post(event)
                room?.h()
                return
            } else {
                if (NetworkState.isConnected()) {
                    if (sendMsgType != ChatItemType.file) {
                        TimeoutManager.putPending(msg.D(), msg)
                    }
                } else {
                    val event = MessageProgressChangedEvent()
                    event.finished = 0L
                    event.message_id = messageId
                    EventBus.getDefault().post(event)
                }
            }
            EventBus.getDefault().post(NetStateChangeEvent(NetworkState.getNetworkType(), NetworkState.isConnected()))
            return
        }
        
        try {
            if (sendMsgType == ChatItemType.file) {
                sendFile(body, oldMsgId, msg, call, baseJSBean, "groupchat", jaxmpp)
                return
            }
            
            if (oldMsgId == -1L) {
                bean = MessageDBManager.getMessageBean(MessageDBManager.insertMessage(oldMsgId, UserProfileHolder.getUserProfile()!!.jid!!, msg, 0, false, 0, body))
            }
            baseJSBean.Data = bean
            baseJSBean.Data?.let { data ->
                TimeoutManager.scheduleTimeout(data.id)
            }
            // Reaching this line means the check above saw room as joined, so room is non-null
            // here.
            room?.j(msg)
            scope.launch { call.onCallBack(gson.toJson(baseJSBean)) }
        } catch (e: o.a.b.a.x.a) {
            e.printStackTrace()
        }
    }

    /**
     * 设置群主题
     */
    fun setRoomSubject(room: o.a.b.a.a0.c.v.e_2, subject: String) {
        // The stanza goes out through room.j before the database is touched, so if j throws, the
        // stored subject is not updated.
        try {
            val msg = b.L()
            msg.J(i_2.h(room.e()))
            msg.K(o.a.b.a.a0.d.e_2.groupchat)
            msg.I(o_2.a())
            msg.Q(subject)
            room.j(msg)
            val updateRoomSubject = MessageDBManager.updateRoomSubject(room.e().toString(), subject)
            val mucBean = RoomDao.getRoomByJid(room.e().toString())
            if (mucBean != null) {
                // Listeners are told only when RoomDao knows the room, using that room's id with
                // type "groupchat".
                EventBus.getDefault().post(SDMessageReceivedEvent(mucBean.id, "groupchat"))
                AppLogger.log("修改群公告" + updateRoomSubject)
            }
        } catch (e: o.a.b.a.x.a) {
            e.printStackTrace()
        }
    }

    /**
     * 发送自己的在线状态: state is a Presence show name (online, chat, away, xa, dnd) or "offline"
     */
    fun sendPresence(jid: String, state: String, jaxmpp: o.a.a.b?) {
        // Nothing is sent while disconnected, and a state name that matches no enum value returns
        // silently.
        if (jaxmpp == null || !jaxmpp.k()) return
        val presence = o.a.b.a.a0.d.c_2.L()
        presence.H(i_2.f(jid))
        val show = o.a.b.a.a0.d.c_2.a.values().firstOrNull { it.name == state } ?: return
        // "offline" sets the stanza type to unavailable and "online" passes no value to R; the raw
        // state string goes to S in every case.
        if (show == o.a.b.a.a0.d.c_2.a.offline) presence.K(o.a.b.a.a0.d.e_2.unavailable)
        else if (show != o.a.b.a.a0.d.c_2.a.online) presence.R(show)
        presence.S(state)
        jaxmpp.v(presence)
    }

    /**
     * 发送聊天状态
     */
    fun sendChatState(account: String, state: String, jaxmpp: o.a.a.b?) {
        // The connection is judged here by c().state being connected, not by k() as in the other
        // methods.
        if (jaxmpp == null || o.a.b.a.g_2.g_3.connected != jaxmpp.c().state) return
        try {
            val msg = b.L()
            msg.J(i_2.f(account))
            msg.I(o_2.a())
            msg.K(o.a.b.a.a0.d.e_2.chat)
            // state becomes the name of an element in the chat-state namespace, so it must be a
            // name that namespace defines, such as "composing" or "paused".
            msg.i(o.a.b.a.z.d_2.b(state, null, o.a.b.a.a0.c.q.g.a.XMLNS))
            jaxmpp.f(o.a.b.a.a0.c.q.e_2::class.java).Q0(msg)
        } catch (e: o.a.b.a.x.a) {
            e.printStackTrace()
        }
    }
}
