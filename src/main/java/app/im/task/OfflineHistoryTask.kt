/*
 * Pulls pages of archived messages from the server and merges them into the local database.
 * createArchiveQuery builds the request that both queryArchive and fetchHistory pass to jaxmpp.u.
 * storeArchive feeds each new message in a response packet to MamMessageHandler.storeMessage,
 * which holds it as a pending row until flushCache runs. queryArchive then saves a page mark and
 * returns a page of local messages to a JS bridge caller. fetchHistory instead posts one event per
 * conversation, and syncHistory works out its time range from values kept in Hawk and from the
 * newest stored message.
 */
package app.im.task

import android.content.ContentValues
import android.text.TextUtils
import app.database.MessageDBManager
import app.database.MessageMarkDao
import app.im.handler.MamMessageHandler
import app.presence.IqRequests
import app.presence.ServerTimeSync
import app.util.AppLogger
import app.util.DateUtil
import app.util.ListUtils
import app.util.UserProfileHolder
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.MessageBean
import com.obrorio.well_message.bean.MessageMarkBean
import com.obrorio.well_message.event.MAMMessageEvent
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.launch

/**
 * 离线和历史消息拉取任务。
 */
class OfflineHistoryTask(val jaxmpp: o.a.a.b) : ImTask {

    /**
     * Used as the log tag by the query callback.
     */
    val taskName = "OfflineHistoryTask"

    /**
     * Builds the query with IqRequests.buildQuery using "sddz:message-archiving", addressed to
     * sessionManagerJid. end, start and buddy_jid are each passed to j only when they are
     * non-null. page and size are always passed as decimal strings, so pageIndex 0 and pageSize
     * 1000 become "0" and "1000".
     */
    fun createArchiveQuery(
        buddyJid: String?,
        pageIndex: Int,
        pageSize: Int,
        startDate: String?,
        endDate: String?
    ): o.a.b.a.a0.d.a {
        val packet = o.a.b.a.a0.d.a.L()
        packet.K(o.a.b.a.a0.d.e_2.get)
        packet.J(o.a.b.a.i_2.f(IqRequests.sessionManagerJid))
        val archiveElement = IqRequests.buildQuery("sddz:message-archiving")
        endDate?.let { archiveElement.j("end", it) }
        startDate?.let { archiveElement.j("start", it) }
        buddyJid?.let { archiveElement.j("buddy_jid", it) }
        archiveElement.j("page", pageIndex.toString())
        archiveElement.j("size", pageSize.toString())
        packet.i(archiveElement)
        return packet
    }

    fun queryArchive(
        buddyJid: String?,
        pageIndex: Int,
        pageSize: Int,
        startDate: String?,
        endDate: String?,
        startId: Int,
        type: String,
        functionId: Long,
        call: CallBackFunction
    ) {
        val query = createArchiveQuery(buddyJid, pageIndex, pageSize, startDate, endDate)
        // The callback keeps functionId, pageSize, startId and type so that every branch can load
        // the same local page; buddyJid and the dates only shape the request.
        jaxmpp.u(query, QueryCallback(functionId, pageSize, startId, type, call))
    }

    private inner class QueryCallback(
        private val functionId: Long,
        private val pageSize: Int,
        private val startId: Int,
        private val type: String,
        private val call: CallBackFunction
    ) : o.a.b.a.c_2 {
        /**
         * With a null packet nothing is stored, no mark is saved and call is never invoked.
         */
        override fun a(pac: o.a.b.a.a0.d.d_2?) {
            AppLogger.logWithTag(taskName, "\u4ece\u670d\u52a1\u5668\u83b7\u53d6\u8bb0\u5f55onSuccess")
            pac?.let { pkt ->
                val archiveElement = pkt.c("message_archiving")
                val childElems = archiveElement?.e("message")
                // childTotalCount is 0 when the packet has no message_archiving element or no
                // message children. It later sets the mark's last flag: with pageSize 20, seven
                // messages give 1 and twenty give 0.
                val childTotalCount = childElems?.size ?: 0
                AppLogger.log("\u4ece\u670d\u52a1\u5668\u83b7\u53d6\u8bb0\u5f55\u7684count====>$childTotalCount")
                storeArchive(pkt)
                val markBean: MessageMarkBean? = if (ListUtils.instance.isNotEmpty(childElems)) {
                    // The pending values are read here, before flushCache below, because the
                    // mark is built from them.
                    val contentValues = MamMessageHandler.getCache()
                    AppLogger.log("\u4ece\u670d\u52a1\u5668\u83b7\u53d6\u8bb0\u5f55values===>${Gson().toJson(contentValues.values)}")
                    AppLogger.log("\u4ece\u670d\u52a1\u5668\u83b7\u53d6\u8bb0\u5f55values\u4e2a\u6570=====>${contentValues.values.size}")
                    var contentValue: ContentValues? = null
                    // 找到第一条带有待入库数据的消息即停止
                    run loop@{
                        // Walking the reversed list picks the last message, in response order,
                        // whose id has a pending row. For ids m1, m2 and m3 where only m1 and m2
                        // are pending, m2 is chosen. The logged index counts from the end of the
                        // list.
                        childElems!!.reversed().forEachIndexed { index, element ->
                            contentValue = contentValues[element.a("id")]
                            if (contentValue != null) {
                                AppLogger.log("\u4ece\u670d\u52a1\u5668\u83b7\u53d6\u8bb0\u5f55contentValues\u7d22\u5f15===>$index")
                                return@loop
                            }
                        }
                    }
                    AppLogger.log("\u4ece\u670d\u52a1\u5668\u83b7\u53d6\u8bb0\u5f55contentValue===>${Gson().toJson(contentValue)}")
                    contentValue?.let {
                        val markId = it.getAsLong("id")
                        val buddyId = it.getAsString("buddy_id")
                        val userId = it.getAsString("owner_id")
                        val createTime = it.getAsString("create_time")
                        MessageMarkBean(markId, buddyId, userId, createTime, if (childTotalCount < pageSize) 1L else 0L)
                    }
                } else null

                MamMessageHandler.flushCache()
                // This runs after flushCache so the rows just stored are part of the local
                // page.
                val simpleResultList = MessageDBManager.loadOlderMessages(functionId, pageSize, startId, UserProfileHolder.instance.getUserProfile()!!.getId().toInt(), type)
                // 保存本页的标记
                if (markBean != null) {
                    // The mark is inserted before loadMarks runs below, so the new mark can
                    // already be among the marks used for filtering.
                    MessageMarkDao.insertMarkFromBean(type, markBean)
                } else {
                    // With no matching pending row, the mark comes from the oldest-ordered last
                    // entry of the local page, if any, and uses the same short-page flag.
                    simpleResultList.lastOrNull()?.let { MessageMarkDao.insertMarkFromMessage(type, it, if (childTotalCount < pageSize) 1 else 0) }
                }
                // filterNewerMessages uses only the first mark that loadMarks returns for this
                // startId and type.
                val realResultList = filterNewerMessages(simpleResultList, MessageMarkDao.loadMarks(startId, type))
                val bean = BaseJSBean<Any>()
                bean.setData(realResultList)
                bean.setCodeOK()
                val callBack = Gson().toJson(bean)
                // The database work above runs on whichever thread calls a; only the bridge
                // callback is moved to the main dispatcher.
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                    call.onCallBack(callBack)
                }
            }
        }

        /**
         * Replies from local rows only. Nothing is stored, no mark is saved and no mark filter is
         * applied, yet the result is still marked OK.
         */
        override fun b(pac: o.a.b.a.a0.d.d_2?, err: o.a.b.a.q.a?) {
            AppLogger.logWithTag(taskName, "\u4ece\u670d\u52a1\u5668\u83b7\u53d6\u8bb0\u5f55error")
            val resultList = MessageDBManager.loadOlderMessages(functionId, pageSize, startId, UserProfileHolder.instance.getUserProfile()!!.getId().toInt(), type)
            val bean = BaseJSBean<Any>()
            bean.setData(resultList)
            bean.setCodeOK()
            val callBack = Gson().toJson(bean)
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                call.onCallBack(callBack)
            }
        }

        /**
         * Builds the same local-only reply as b.
         */
        override fun c() {
            AppLogger.logWithTag(taskName, "\u4ece\u670d\u52a1\u5668\u83b7\u53d6\u8bb0\u5f55timeout")
            val resultList = MessageDBManager.loadOlderMessages(functionId, pageSize, startId, UserProfileHolder.instance.getUserProfile()!!.getId().toInt(), type)
            val bean = BaseJSBean<Any>()
            bean.setData(resultList)
            bean.setCodeOK()
            val callBack = Gson().toJson(bean)
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                call.onCallBack(callBack)
            }
        }
    }

    /**
     * 过滤掉 id 小于标记的消息
     */
    fun filterNewerMessages(info: List<MessageBean>, selectCurrentMark: List<MessageMarkBean>): ArrayList<MessageBean> {
        val list = ArrayList<MessageBean>()
        // Messages with an id at or above this mark are kept, e.g. mark 120 over ids 118, 120, 125
        // keeps 120 and 125. With no mark nothing is filtered out.
        val mark = selectCurrentMark.firstOrNull() ?: return ArrayList(info)
        for (i in info) {
            if (i.getId() >= mark.id) {
                list.add(i)
            }
        }
        return list
    }

    /**
     * 历史消息拉取
     */
    fun fetchHistory(
        buddyJid: String?,
        pageIndex: Int,
        pageSize: Int,
        startDate: String?,
        endDate: String?,
        saveMark: Boolean
    ) {
        val query = createArchiveQuery(buddyJid, pageIndex, pageSize, startDate, endDate)
        jaxmpp.u(query, object : o.a.b.a.c_2 {
            override fun a(pac: o.a.b.a.a0.d.d_2?) {
                // Because of this delete, the next syncHistory copies lastTime into lastUpdateTime
                // again. It happens as soon as a is called, even for a null packet; b and c leave
                // the key in place.
                if (saveMark) {
                    com.orhanobut.hawk.Hawk.delete("lastUpdateTime" + UserProfileHolder.instance.getUserProfile()?.getJid())
                }
                pac?.let { pkt ->
                    val userId = jaxmpp.i().f().toString()
                    storeArchive(pkt)
                    // Events are posted only when flushCache reports true, one MAMMessageEvent
                    // per conversation.
                    if (MamMessageHandler.flushCache()) {
                        val conversations = MessageDBManager.getConversationList(userId)
                        conversations.forEach { bean ->
                            org.greenrobot.eventbus.EventBus.getDefault().post(MAMMessageEvent(bean))
                        }
                    }
                }
            }

            // Both are empty, so no events are posted and any saved lastUpdateTime is kept.
            override fun b(pac: o.a.b.a.a0.d.d_2?, err: o.a.b.a.q.a?) {}

            override fun c() {}
        })
    }

    /**
     * When a profile JID exists, it replaces the jid argument in every Hawk key. On a run with no
     * lastUpdateTime, lastTime is copied into it; later runs reuse that saved value until
     * fetchHistory deletes it. For example, lastTime 5000 with no lastUpdateTime saves 5000 and
     * starts the range at 5000.
     */
    fun syncHistory(jid: String) {
        var userJid = jid
        UserProfileHolder.instance.getUserProfile()?.getJid()?.let { userJid = it }
        var lastTime: Long? = com.orhanobut.hawk.Hawk.get("lastTime$userJid", -1L)
        val lastUpdateTime: Long? = com.orhanobut.hawk.Hawk.get("lastUpdateTime$userJid", -1L)
        if ((lastUpdateTime == -1L)) {
            com.orhanobut.hawk.Hawk.put("lastUpdateTime$userJid", lastTime)
        } else {
            lastTime = lastUpdateTime
        }

        // With no stored message, lastMessageTimeLong stays null and the clamp below is skipped.
        val lastMessageTime = MessageDBManager.getLastMessageTime(userJid)
        var lastMessageTimeLong: Long? = null
        lastMessageTime?.let {
            lastMessageTimeLong = DateUtil.instance.parseTime(it)
        }

        // Reached when neither key holds a time; no request is sent.
        if (lastTime == -1L) {
            return
        }

        // The start is never later than the newest stored message (when one is stored), so messages
        // after it are not skipped.
        if (lastMessageTimeLong != null && lastTime!! > lastMessageTimeLong!!) {
            lastTime = lastMessageTimeLong
        }

        // The range ends at the estimated server time, or at local current millis when
        // estimateServerTime returns null.
        val mamDate = ServerTimeSync.estimateServerTime()

        // A single request for page 0 with size 1000 across all buddies, since buddyJid is null;
        // both range ends use the same display format.
        fetchHistory(
            null,
            0,
            1000,
            DateUtil.instance.formatTime(lastTime!!, DateUtil.instance.createDisplayFormat()),
            DateUtil.instance.formatTime(
                mamDate ?: DateUtil.instance.getCurrentMillis(),
                DateUtil.instance.createDisplayFormat()
            ),
            true
        )
    }

    /**
     * 解析 MAM 消息包，跳过已删除或本地已存在的消息
     */
    private fun storeArchive(pac: o.a.b.a.a0.d.d_2) {
        val archiveElement = pac.c("message_archiving")
        if (archiveElement != null) {
            // xmppUserName scopes both the duplicate lookup and storeMessage.
            val xmppUserName = jaxmpp.i().f().toString()
            val messageElements = archiveElement.e("message")
            if (messageElements != null) {
                for (element in messageElements) {
                    val message = o.a.b.a.a0.d.d_2.y(element) as o.a.b.a.a0.d.b
                    // An element is handled only when D() is non-empty and at least one of M() or
                    // N() is non-empty; any other element is passed over without logging.
                    if (!TextUtils.isEmpty(message.D()) && (!TextUtils.isEmpty(message.M()) || !TextUtils.isEmpty(message.N()))) {
                        val bodyElement = element.c("body")
                        // The namespace is read from the body child's xmlns value, so an element
                        // without a body is not treated as a deletion.
                        if ("sddz:delete-message" == bodyElement?.a("xmlns")) {
                            continue
                        }
                        // A result of -1 means no local row matches D(), so messages that come
                        // back again on a later page are dropped here.
                        if (MessageDBManager.getMessageIdByServerId(message.D(), xmppUserName) != -1L) {
                            continue
                        }
                        // Only messages that pass every check reach the pending cache that
                        // flushCache later writes and that QueryCallback reads to build its mark.
                        MamMessageHandler.storeMessage(message, xmppUserName)
                    }
                }
            }
        }
    }
}
