package com.obrorio.well_message.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import app.database.MessageDBManager
import app.database.MessageMarkDao
import app.database.RoomDao
import app.database.UserStore
import app.util.ActivityStack
import app.util.AppContext
import app.util.AppLogger
import app.util.AppUtils
import app.util.DateUtil
import app.util.ListUtils
import app.util.NetworkState
import app.util.PermissionDialog
import app.util.UserProfileHolder
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.luck.picture.lib.permissions.RxPermissions
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.CorpBean
import com.obrorio.well_message.bean.CorpUserBean
import com.obrorio.well_message.bean.MessageBean
import com.obrorio.well_message.bean.MessageGuyBean
import com.obrorio.well_message.bean.MessageMarkBean
import com.obrorio.well_message.bean.MucBean
import com.obrorio.well_message.bean.PermissionTypeEnum
import com.obrorio.well_message.bean.UserProfile
import com.obrorio.well_message.im.service.XMPPService
import app.util.NotificationHelper
import com.obrorio.well_message.widget.X5
import com.smallbuer.jsbridge.core.BridgeHandler
import com.smallbuer.jsbridge.core.CallBackFunction
import com.smallbuer.jsbridge.core.OnBridgeCallback
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class JSActionHandler(private val activity: Activity) {


    class RequestPermissionHandler : BridgeHandler() {

        override fun handler(context: Context?, data: String?, function: CallBackFunction) {
            AppLogger.log("request-permission :" + data)
            val jsonElement = JsonParser.parseString(data)
            // A missing "type" yields null, which matches no permission, so no response is sent.
            val type = jsonElement.asJsonObject.get("type")?.asString
            if (type == PermissionTypeEnum.RECORD_AUDIO.type) {
                val stack = ActivityStack
                val topActivity = stack.topActivity
                // With no top activity, nothing is requested and the callback is never invoked.
                if (topActivity != null) {
                    val rxPermissions = RxPermissions(topActivity)
                    rxPermissions.request(Manifest.permission.RECORD_AUDIO)
                    .subscribe {
                        if (it) {
                            val bean = BaseJSBean<String>()
                            // Code 0 signals success to the page.
                            bean.code = 0
                            bean.message = "成功"
                            val json = Gson().toJson(bean)
                            function.onCallBack(json)
                        } else {
                            val permissionDialog = PermissionDialog
                            // On denial the dialog takes over the callback, so the response to JS
                            // is sent from there.
                            permissionDialog.showPermissionDialog("录音", function)
                        }
                    }
                }
            }
        }

    }

    class GetNetworkStatusHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {


            AppLogger.log("get-network-status :" + data)
            val bean = BaseJSBean<String>()
            bean.code = 0
            bean.message = "成功"
            bean.data = NetworkState.getNetworkType().toString()
            val json = Gson().toJson(bean)
            function.onCallBack(json)
        }
    }

    class MessageStatusHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {
            AppLogger.log("message-status :" + data)
            val jsonElement = JsonParser.parseString(data)
            // "id" is required; a missing key throws before anything is marked read.
            val id = jsonElement.asJsonObject.get("id").asString
            // Requires a logged-in profile; the non-null assertion throws otherwise.
            MessageDBManager.markMessageRead(id, UserProfileHolder.getUserProfile()!!.jid.toString())
            val bean = BaseJSBean<String>()
            bean.code = 0
            bean.message = "成功"
            val json = Gson().toJson(bean)
            function.onCallBack(json)
        }
    }

    class OpenNotifySettingsHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {
            AppLogger.log("open-notify-settings :" + data)
            // The context must be an Activity or the cast throws; this handler never calls back.
            NotificationHelper.openNotificationSettings(context as Activity)

        }
    }

    class TranslateUrlHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {
            AppLogger.log("translate-url :" + data)
            val jsonElement = JsonParser.parseString(data)
            val url = jsonElement.asJsonObject.get("url").asString
            // parseUrl receives the callback and is responsible for answering JS.
            AppUtils.parseUrl(url, function)

        }
    }

    class LogCallback(private val tag: String) : OnBridgeCallback {
        override fun onCallBack(data: String?) {
            Log.e("onCallBack", "$data=====$tag")
        }
    }

    /**
     * Shared with the nested loaders through their handler reference.
     */
    internal val gson = Gson()
    internal val messageDb = MessageDBManager
    val context: Context = activity
    lateinit var service: XMPPService
    private var webView: X5? = null

    init {
        EventBus.getDefault().register(this)
    }

    fun attachService(s: XMPPService) {
        service = s
    }

    fun unregisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

    /** The page's back handler decides what a hardware back press does. */
    fun sendHardwareBack() {
        webView?.callHandler("hardware-back", "", LogCallback("hardware-back"))
    }

    /** Native → page event: the page's "dispatchEvent" handler gets {event, data}. */
    fun callDispatchEvent(event: String, json: String) {
        val message = gson.toJson(mapOf("event" to event, "data" to json))
        webView?.callHandler("dispatchEvent", message, LogCallback(event))
    }

    fun lastPathSegment(url: String): String? = Uri.parse(url).lastPathSegment



    class BuddyLookup(
        private val handler: JSActionHandler,
        private val id: Int,
        private val type: String,
        private val call: CallBackFunction
    ) {
        suspend fun lookup() {
            val userProfileHolder = UserProfileHolder.getUserProfile()
            val bean = handler.messageDb.getSingleConversation(id, userProfileHolder!!.jid!!, type)
            val baseJSBean = BaseJSBean<MessageGuyBean>()
            baseJSBean.data = bean
            baseJSBean.setCodeOK()

            // The result is delivered to the bridge on the main dispatcher, whatever dispatcher
            // lookup() was called from.
            withContext(Dispatchers.Main) {
                call.onCallBack(handler.gson.toJson(baseJSBean))
            }
        }

    }

    class CorpUserLoader(
        private val handler: JSActionHandler,
        private val type: String,
        private val corpId: Int,
        private val baseJSBean: BaseJSBean<CorpUserBean>,
        private val call: CallBackFunction
    ) {


        suspend fun load() {
            // Only "groupchat" and "chat" are handled; any other type returns without invoking the
            // callback.
            when (type) {
                "groupchat" -> {
                    // For "groupchat", corpId is looked up as a corp user id; for "chat", it is
                    // looked up as a user id.
                    val bean = UserStore.findCorpUserById(corpId)
                    baseJSBean.data = bean
                    baseJSBean.setCodeOK()
                    withContext(Dispatchers.Main) {
                        call.onCallBack(handler.gson.toJson(baseJSBean))
                    }

                }

                "chat" -> {
                    val bean = UserStore.findCorpUserByUserId(corpId)
                    baseJSBean.data = bean
                    baseJSBean.setCodeOK()
                    withContext(Dispatchers.Main) {
                        call.onCallBack(handler.gson.toJson(baseJSBean))
                    }
                }
            }
        }
    }


    class CorpTreeLoader(
        private val handler: JSActionHandler,
        private val id: Int,
        private val call: CallBackFunction
    ) {

        suspend fun load() {
            val corpCodePath = UserProfileHolder.getUserProfile()!!.corp_code_path!!
            // corp_code_path must be at least four characters, or substring throws; only the first
            // four are used, so a path such as "0012003" gives "0012".
            val corpCode = corpCodePath.substring(0, 4)
            val corps = UserStore.listChildCorps(corpCode, id)
            val baseJSBean = BaseJSBean<List<CorpBean>>()
            baseJSBean.data = corps
            baseJSBean.setCodeOK()
            withContext(Dispatchers.Main) {
                call.onCallBack(handler.gson.toJson(baseJSBean))
            }
        }
    }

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
