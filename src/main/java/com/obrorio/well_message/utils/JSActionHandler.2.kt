package com.obrorio.well_message.utils

import android.content.Context
import app.database.MessageDBManager as MessageDB
import app.database.MessageMarkDao
import app.database.RoomDao
import app.database.UserStore
import app.util.ActivityStack
import app.util.AppContext
import app.util.AppLogger
import app.util.DateUtil
import app.util.ListUtils
import app.util.UserProfileHolder
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.CorpUserBean
import com.obrorio.well_message.bean.MessageBean
import com.obrorio.well_message.bean.MessageMarkBean
import com.obrorio.well_message.bean.MucBean
import com.obrorio.well_message.bean.UserProfile
import com.smallbuer.jsbridge.core.BridgeHandler
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

class JSActionHandler {
    private var service = getInstance()
    private var messageDb = MessageDB.instance
    private var gson = Gson()
    class ExitBridgeHandler : BridgeHandler() {
        // Exits the app and never invokes the callback.
        override fun handler(context: Context?, data: String?, function: CallBackFunction) {
            AppLogger.log("exit :$data")
            ActivityStack.exitApp(AppContext.getApplication())
        }
    }

    class ShowLogBridgeHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String?, function: CallBackFunction) {
            AppLogger.log("show-log :$data")
            val logBean = BaseJSBean<Boolean>()
            logBean.code = 0
            logBean.message = "成功"
            logBean.data = false
            // Always replies code 0 with data false, whatever data is passed.
            function.onCallBack(Gson().toJson(logBean))
        }
    }

    internal inner class GetCorpUsersCoroutine(private val corpId: Int?, private val call: CallBackFunction) {
        suspend fun run() {
            val list: List<CorpUserBean> = UserStore.listCorpUsers(corpId)
            val baseJSBean = BaseJSBean<List<CorpUserBean>>()
            baseJSBean.data = list
            baseJSBean.setCodeOK()
            // The callback is invoked on the main thread.
            withContext(Dispatchers.Main) {
                CorpUsersReplyCoroutine(baseJSBean).reply()
            }
        }

        internal inner class CorpUsersReplyCoroutine(private val bean: BaseJSBean<*>) {
            fun reply() {
                call.onCallBack(this@JSActionHandler.gson.toJson(bean))
            }
        }
    }

    internal inner class GetMessagesBackwardCoroutine(private val lastMessageId: Long, private val size: Int, id: Int, type: String, call: CallBackFunction) {
        private val id: Int
        private val type: String
        private val call: CallBackFunction

        suspend fun run() {
            val bean = BaseJSBean<Any?>()
            val list1: List<MessageBean> = messageDb.loadOlderMessages(
                lastMessageId, size, id, profileId, type
            )
            val list: List<MessageMarkBean> = MessageMarkDao.loadMarks(id, type)
            var b: MessageBean? = null
            if (!ListUtils.isNotEmpty(list1)) { //消息为空
                bean.data = list1
                bean.setCodeOK()
                val s = gson.toJson(bean)
                withContext(Dispatchers.Main) { MessageListReplyCoroutine(s).reply() }
            } else {
                if (!ListUtils.isNotEmpty(list)) {
                    // With no mark stored, the message at lastMessageId becomes the anchor for the
                    // server sync.
                    b = messageDb.getMessageBean(lastMessageId)
                    AppLogger.log("标签记录本地没有记录拉取服务器同步一下")
                } else {
                    val bean2 = list[0]
                    AppLogger.log("标签记录" + Gson().toJson(bean2))
                    // A mark with is_top == 1 means this conversation has already been loaded to
                    // the top, so the local page is returned without asking the server.
                    if (bean2.is_top == 1L) { //标记过并且在顶部直接返回
                        bean.data = list1
                        bean.setCodeOK()
                        val s = gson.toJson(bean)
                        withContext(Dispatchers.Main) { TopMarkReplyCoroutine(s).reply() }
                        AppLogger.log("标签记录本地包含并且到顶直接返回")
                        return
                    } else {
                        // The mark is not at the top, so the matching message in this page becomes
                        // the anchor. If none matches, only the local page is returned.
                        b = MessageMarkDao.findMatchingMessage(list1, bean2)
                        if (b == null) { //标记过并且本地不包含直接返回当前获取到的结果
                            bean.data = list1
                            bean.setCodeOK()
                            val s = gson.toJson(bean)
                            withContext(Dispatchers.Main) { MissingMarkReplyCoroutine(s).reply() }
                            AppLogger.log("标签记录本地不包含直接返回")
                            return
                        }
                        AppLogger.log("标签记录本地包含不在顶部直接拿服务器")
                    }
                }
            }
            val t = b?.let {
                try {
                    // Drops the last three decimal digits of the anchor message id and uses the
                    // rest as epoch millis, e.g. id 1700000000123456 gives 1700000000123. Ids of
                    // three digits or fewer throw here and give null.
                    return@let it.id.toString().substring(0, it.id.toString().length - 3).toLong()
                } catch (e: Exception) {
                    return@let null
                }
            }
            val jid: String
            // "chat" resolves the peer's profile jid and any other type resolves a room jid. A
            // missing profile, room or jid throws NullPointerException out of run().
            jid = if ("chat" == type) {
                val friendBean: UserProfile = UserStore.getProfileById(id) ?: throw NullPointerException()
                friendBean.jid ?: throw NullPointerException()
            } else {
                val roomBean: MucBean = RoomDao.getRoomById(id) ?: throw NullPointerException()
                roomBean.jid //房间jid
            }
            // A null anchor time falls back to the current time, so the server query starts from
            // now.
            val s = if (t != null) {
                DateUtil.formatTime(t, SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()))
            } else {
                DateUtil.formatTime(DateUtil.currentMillis(), SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()))
            }
            //去服务器获取消息内容
            if (service.getConnection() != null) { //如果为空返回当前本地消息
                // The server load replies through call itself, so nothing is sent from here.
                service.loadHistoryMessages(jid, s, id, lastMessageId, size, type, call)
            } else {
                bean.data = list1
                val st = gson.toJson(bean)
                withContext(Dispatchers.Main) { FallbackReplyCoroutine(st).reply() }
            }
        }

        /**
         * Read inside run(), so having no logged-in user throws NullPointerException before any
         * query.
         */
        private val profileId: Int
            private get() {
                val user: UserProfile? = UserProfileHolder.getUserProfile()
                return if (user != null) user.id.toInt() else throw NullPointerException()
            }

        internal inner class TopMarkReplyCoroutine(private val con: String) {
            suspend fun reply() {
                call.onCallBack(con)
            }
        }

        internal inner class MissingMarkReplyCoroutine(private val con: String) {
            suspend fun reply() {
                call.onCallBack(con)
            }
        }

        internal inner class MessageListReplyCoroutine(private val con: String) {
            suspend fun reply() {
                call.onCallBack(con)
            }
        }

        internal inner class FallbackReplyCoroutine(private val con: String) {
            suspend fun reply() {
                call.onCallBack(con)
            }
        }

        init {
            this.id = id
            this.type = type
            this.call = call
        }
    }
}
