/*
 * Stores archived messages delivered through w0, skipping those with a "received" child and those
 * whose server id is already in the database for this account. New messages are built into
 * ContentValues and held in a shared map keyed by message.D(). When the message whose id equals
 * lastMessageId arrives, the map is batch-inserted and cleared, and a MAMMessageEvent with the
 * current conversation list is posted. storeMessage takes one path for senders whose
 * message.C().c() equals "muc.im.example" and another for everyone else. Both paths set read_count
 * by message age and read state.
 */
package app.im.handler

import android.content.ContentValues
import app.database.MessageDBManager
import app.database.MessageHandler
import app.database.UserStore
import app.util.AppLogger
import app.util.AppUtils
import app.util.DateUtil
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.UserProfile
import com.obrorio.well_message.event.MAMMessageEvent
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.greenrobot.eventbus.EventBus
import o.a.b.a.a0.c.u.a.a_2
import o.a.b.a.a0.d.b
import o.a.b.a.a0.d.e_2
import o.a.b.a.n_2

class MamMessageHandler : a_2{
    @Throws(o.a.b.a.x.a::class)
    override fun w0(sessionObject: n_2, queryid: String, messageId: String, timestamp: Date, message: b) {



        if(message.c("received") != null ){
            return
        }

        // A result of -1 means no stored row matches this server id for the session's account.
        val isExist = MessageDBManager.getMessageIdByServerId(message.D(), sessionObject.f().toString())!=-1L

        if(isExist )
            return

        storeMessage(message, sessionObject.f().toString())

            // The cache is flushed and the event posted only here, so lastMessageId must hold the
            // final id of the query before that message arrives.
            if(messageId == lastMessageId){

            AppLogger.logger.logWithTag(TAG, "MAM 收到最后一条消息")

            flushCache()

            val chatList = MessageDBManager.getConversationList(
                UserProfileHolder.instance.userProfile!!.jid!!
            )

            EventBus.getDefault().post(MAMMessageEvent(chatList.toList()))
        }
    }
    
    companion object{
        const val TAG = "MAM"

        /**
         * Shared by every instance, since it lives in the companion object.
         */
        var lastMessageId: String? = null

        /**
         * Keyed by message.D(), so a later entry for the same key replaces the earlier one.
         */
        val mamCache = ConcurrentHashMap<String, ContentValues>()

        fun getCache(): ConcurrentHashMap<String, ContentValues> {
            return mamCache
        }

        /**
         * Returns whether anything was written; an empty cache makes no database call.
         */
        fun flushCache(): Boolean {
            val isNoEmpty: Boolean = getCache().isNotEmpty()
            if (isNoEmpty) {
                MessageDBManager.batchInsertMessages(
                    getCache().values
                )
                getCache().clear()
            }
            return isNoEmpty
        }

        @Throws(o.a.b.a.z.f_2::class)
        fun storeMessage(message: b, fromName: String) {
            val myContact: UserProfile? = UserStore.getProfileByAccount(fromName)
            val myContactId = myContact?.id
            val fromObject = message.C()
            if (fromObject.c() == "muc.im.example") {
                // Room messages of any other type are ignored.
                if (e_2.groupchat == message.F() || e_2.normal == message.F() || e_2.headline == message.F()) {
                    val cachedValue = getCache()[message.D()]
                    // 已在缓存中，退出
                    if ((e_2.groupchat == message.F()) && cachedValue != null) {
                        return
                    }
                    // A message counts as incoming when the account differs from message.C().e().
                    val isIncoming = fromName != message.C().e()
                    val contentValues = MessageDBManager.buildRoomMessageValues(fromName,
                        message, isIncoming, true
                    )
                    // Messages older than a week get read_count -1; newer ones get 1 or 0 from
                    // isReadByUser. For example, a create_time ten days back gives -1. If anything
                    // in this block throws, read_count stays 0.
                    if (isIncoming && e_2.normal != message.F() && e_2.headline != message.F()) {
                        var read_count = 0
                        try {
                            val time = contentValues.getAsString("create_time")


                            if (DateUtil.instance.toMillis(time) <
                                AppUtils.instance.getWeekAgoMillis()) {
                                read_count = -1
                            } else {
                                val read_count_local =
                                    MessageDBManager.isReadByUser(message.D(),
                                        UserStore.getProfileByAccount(fromName)?.id)
                                read_count = if (read_count_local) 1 else 0
                            }
                        } catch (e: java.lang.Exception) {
                        }
                        contentValues.put("read_count", read_count)
                    } else {
                        // Outgoing, normal and headline room messages are stored as status 1 and
                        // already read.
                        contentValues.put("status", 1)

                        contentValues.put("read_count", 1)
                    }
                    // For a normal message not yet cached, delete-message and revoke-message types
                    // are cached only if dispatchMessage returns true. Other subtypes are cached
                    // directly. A normal message already cached keeps the cached buddy_id and
                    // replaces the rest.
                    if (e_2.normal == message.F()) {
                        if (cachedValue == null) {

                            if ((message.n() != "sddz:delete-message") &&
                                (message.n() != "sddz:revoke-message")
                            ) {

                                getCache()[message.D()] = contentValues

                            } else {

                                if (MessageHandler.instance.dispatchMessage(
                                        message.n(),
                                        message
                                    )
                                ) {

                                    getCache()[message.D()] = contentValues
                                }
                            }


                            return
                        }

                        contentValues.put("buddy_id",
                            cachedValue.getAsString("buddy_id"))

                        getCache()[message.D()] = contentValues


                        return
                    }
                    // A headline does not replace an entry whose type column matches normal or
                    // headline.
                    if (cachedValue != null) {
                        val cachedType =
                            cachedValue.getAsString("type")
                        if (e_2.normal.toString() == cachedType ||
                            e_2.headline.toString() == cachedType
                        ) {
                            return
                        }
                    }

                    getCache()[message.D()] = contentValues

                    return
                }
            } else {

                // Only chat, normal and headline types are stored on this path; others are
                // ignored.
                if ((e_2.chat == message.F()) ||
                    (e_2.normal ==message.F())
                    || (e_2.headline ==message.F())
                ) {

                    val contentValues = MessageDBManager.buildMessageValues(fromName, message, true)


                    val cachedValue = getCache()[message.D()]
                    // An existing normal or headline entry is kept and the new value is dropped.
                    if (cachedValue != null) {
                        val cachedType =
                            cachedValue.getAsString("type")
                        if ((e_2.normal.toString() == cachedType) ||
                            (e_2.headline.toString() == cachedType)
                        )
                            return
                    }

                    // When the account equals message.C().b(), the message is treated as outgoing
                    // and the built read fields are left as they are.
                    if (fromName != message.C().b().toString()) {

                        var read_count = 0
                        try {
                            val time = contentValues.getAsString("create_time")


                            if (DateUtil.instance.toMillis(time) <
                                AppUtils.instance.getWeekAgoMillis()) {

                                read_count = -1

                            } else {

                                val read_count_local =
                                    MessageDBManager.isReadByUser(message.D(),
                                        UserStore.getProfileByAccount(fromName)?.id)

                                read_count = if (read_count_local) 1 else 0

                            }
                        } catch (e: java.lang.Exception) {
                        }
                        contentValues.put("read_count", read_count)
                    }

                    getCache()[message.D()] = contentValues

                }
            }

            return
        }
    }
}
