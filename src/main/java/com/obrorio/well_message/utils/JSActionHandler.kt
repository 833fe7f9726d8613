/*
 * Connects a web page shown in the activity to native code. The page calls named bridge handlers
 * with a JSON string. Each handler parses it, works through the message database, user store, XMPP
 * service or a helper task, and answers through the callback as a serialized BaseJSBean. EventBus
 * events travel the other way: each one is turned into an event name and pushed to the page's
 * "dispatchEvent" handler. The order of use is: construct the handler (which subscribes to the
 * bus), call attachService before any call that reaches the service, call registerHandlers to bind
 * the page, and call unregisterEventBus when finished. Database lookups run on IO coroutines and
 * switch to the main dispatcher to reply.
 */
package com.obrorio.well_message.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import app.database.SqlExecutor
import app.im.task.AccountCreatorTask
import app.im.task.ChangeUserTask
import app.im.task.CommitSolitaireTask
import app.im.task.CreateRoomTask
import app.im.task.RequestMyFileAllTask
import app.im.task.RequestMyFileReceiveTask
import app.im.task.RequestMyFileSendTask
import app.im.task.RequestSolitaireTask
import app.im.task.RequestTokenTask
import app.util.AudioPlayer
import app.util.AudioRecorder
import app.util.ImageSaver
import app.util.ChannelHelper
import app.util.FileHandler
import app.util.PermissionTask
import app.util.PushUnbindTask
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.obrorio.well_message.bean.KeyValueBean
import com.obrorio.well_message.bean.FIleBroBean
import com.obrorio.well_message.bean.FileBean
import com.obrorio.well_message.bean.MessageTableInfo
import com.obrorio.well_message.bean.NativeCallBean
import com.obrorio.well_message.bean.NotifyDataBean
import com.obrorio.well_message.bean.RegisterParBean
import com.obrorio.well_message.bean.SelectUseridsBean
import com.obrorio.well_message.bean.SendMessageBean
import com.obrorio.well_message.bean.SetBuddyBean
import com.obrorio.well_message.ui.QRScanActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import com.obrorio.well_message.event.AqgkStatusEvent
import com.obrorio.well_message.event.ChatStateEvent
import com.obrorio.well_message.event.DataNotifyEvent
import com.obrorio.well_message.event.DataShareEvent
import com.obrorio.well_message.event.LoginStatusEvent
import com.obrorio.well_message.event.MAMMessageEvent
import com.obrorio.well_message.event.ManualConnectEvent
import com.obrorio.well_message.event.MaxAmplitudeEvent
import com.obrorio.well_message.event.MessageProgressChangedEvent
import com.obrorio.well_message.event.MessageReadEvent
import com.obrorio.well_message.event.NightModeEvent
import com.obrorio.well_message.event.PushPresenceEvent
import com.obrorio.well_message.event.SDMessageReceivedEvent
import com.obrorio.well_message.event.SDOnlineEvent
import com.obrorio.well_message.event.UpdateAppBuddyEvent
import com.obrorio.well_message.event.UserProfileChangeEvent
import com.obrorio.well_message.bean.HomeTabBean
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds the page's bridge and the XMPP service. The activity is kept both as the launch and file
 * context and as the receiver of scan, camera and call screens.
 */
class JSActionHandler(private val activity: Activity) {


    /**
     * Asks for a runtime permission for the page. Only the record-audio type is handled.
     */
    class RequestPermissionHandler : BridgeHandler() {

        /**
         * If the type differs, or no activity is on top of the stack, no callback is sent and the
         * page gets no answer.
         */
        override fun handler(context: Context?, data: String?, function: CallBackFunction) {
            AppLogger.log("request-permission :" + data)
            val jsonElement = JsonParser.parseString(data)
            val type = jsonElement.asJsonObject.get("type")?.asString
            if (type == PermissionTypeEnum.RECORD_AUDIO.type) {
                val topActivity = ActivityStack.topActivity
                if (topActivity != null) {
                    val rxPermissions = RxPermissions(topActivity)
                    // The request result arrives asynchronously. A grant answers code 0 directly.
                    rxPermissions.request(Manifest.permission.RECORD_AUDIO)
                    .subscribe {
                        if (it) {
                            val bean = BaseJSBean<String>()
                            bean.code = 0
                            bean.message = "成功"
                            val json = Gson().toJson(bean)
                            function.onCallBack(json)
                        } else {
                            // On refusal, the callback is handed to the dialog instead of being
                            // answered here.
                            PermissionDialog.showPermissionDialog("录音", function)
                        }
                    }
                }
            }
        }

    }

    /**
     * Answers with the current network type as its string form in data.
     */
    class GetNetworkStatusHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {


            AppLogger.log("get-network-status :" + data)
            val bean = BaseJSBean<String>()
            bean.code = 0
            bean.message = "成功"
            // The value is whatever NetworkState.getNetworkType() returns, turned into text with
            // toString, so the page receives it as a string and not a number.
            bean.data = NetworkState.getNetworkType().toString()
            val json = Gson().toJson(bean)
            function.onCallBack(json)
        }
    }

    /**
     * Marks one message as read for the signed-in user, then answers success.
     */
    class MessageStatusHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {
            AppLogger.log("message-status :" + data)
            val jsonElement = JsonParser.parseString(data)
            val id = jsonElement.asJsonObject.get("id").asString
            // Needs a user profile to be present. The success reply is sent without checking the
            // result of markMessageRead.
            MessageDBManager.markMessageRead(id, UserProfileHolder.getUserProfile()!!.jid.toString())
            val bean = BaseJSBean<String>()
            bean.code = 0
            bean.message = "成功"
            val json = Gson().toJson(bean)
            function.onCallBack(json)
        }
    }

    /**
     * Opens the system notification settings and sends no reply.
     */
    class OpenNotifySettingsHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {
            AppLogger.log("open-notify-settings :" + data)
            // The bridge context must be an Activity; any other context fails the cast.
            NotificationHelper.openNotificationSettings(context as Activity)

        }
    }

    /**
     * Passes the page's "url" field to AppUtils.parseUrl, which receives the callback and is left
     * to answer.
     */
    class TranslateUrlHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String? , function: CallBackFunction) {
            AppLogger.log("translate-url :" + data)
            val jsonElement = JsonParser.parseString(data)
            val url = jsonElement.asJsonObject.get("url").asString
            AppUtils.parseUrl(url, function)

        }
    }

    /**
     * Bridge callback for native-to-page calls. It only writes the page's response and the tag to
     * the error log.
     */
    class LogCallback(private val tag: String) : OnBridgeCallback {
        override fun onCallBack(data: String?) {
            Log.e("onCallBack", "$data=====$tag")
        }
    }

    /**
     * One Gson instance shared by this class and its inner coroutine classes for all replies.
     */
    internal val gson = Gson()
    internal val messageDb = MessageDBManager
    val context: Context = activity
    /**
     * Assigned by attachService. Every bridge handler that touches service fails with
     * UninitializedPropertyAccessException if it runs before that call.
     */
    lateinit var service: XMPPService
    /**
     * Null until registerHandlers runs, so sendHardwareBack and callDispatchEvent do nothing
     * before then.
     */
    private var webView: X5? = null

    /**
     * Subscribing here means the bus holds this object until unregisterEventBus is called.
     */
    init {
        EventBus.getDefault().register(this)
    }

    fun attachService(xmppService: XMPPService) {
        service = xmppService
    }

    fun unregisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

    /** The page's back handler decides what a hardware back press does. */
    fun sendHardwareBack() {
        // Sends an empty payload. The page's answer is only logged.
        webView?.callHandler("hardware-back", "", LogCallback("hardware-back"))
    }

    /** Native → page event: the page's "dispatchEvent" handler gets {event, data}. */
    fun callDispatchEvent(event: String, json: String) {
        // The event data is already a JSON string, so it is nested as a string value. For example,
        // ("chat-state", "{\"a\":1}") becomes {"event":"chat-state","data":"{\"a\":1}"}, and the
        // page must parse data a second time.
        val message = gson.toJson(mapOf("event" to event, "data" to json))
        webView?.callHandler("dispatchEvent", message, LogCallback(event))
    }

    /**
     * Returns the final path segment, for example "c.txt" for "/a/b/c.txt". It returns null when
     * the path has no segments.
     */
    fun lastPathSegment(url: String): String? = Uri.parse(url).lastPathSegment

    /** Bus events the page listens to, handed to it through callDispatchEvent. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: Any) {
        // Because the parameter is Any, every posted event reaches this method. A received-message
        // event is sent to messageReceivedTask on an IO coroutine rather than to the page. Types
        // not listed are dropped by the else branch.
        val name = when (event) {
            is SDMessageReceivedEvent -> return io { messageReceivedTask(this, event) }
            is MAMMessageEvent -> "mam-messages-received"
            is ChatStateEvent -> "chat-state"
            is DataNotifyEvent -> "data-notify"
            is PushPresenceEvent -> "presence-changed"
            is UpdateAppBuddyEvent -> "app-buddy-updated"
            is MessageReadEvent -> "messages-read"
            is MessageProgressChangedEvent -> "message-progress-changed"
            is DataShareEvent -> "data-share"
            is NightModeEvent -> "night-mode"
            is HomeTabBean -> "home-tab"
            is LoginStatusEvent -> "login-status"
            is ManualConnectEvent -> "manual-connect"
            is UserProfileChangeEvent -> "user-profile-changed"
            is AqgkStatusEvent -> "aqgk-status"
            is MaxAmplitudeEvent -> "max-amplitude"
            is SDOnlineEvent -> "online-status"
            else -> return
        }
        // The event object itself is serialized by Gson, so the page sees its fields under data.
        callDispatchEvent(name, gson.toJson(event))
    }

    /** Registers every page call on this page's bridge, under the name the page calls it by. */
    fun registerHandlers(webView: X5) {
        // Stored first so that later dispatches and hardware-back calls can reach this page.
        this.webView = webView
        val handlers = mapOf(
            "request-permission" to RequestPermissionHandler(),
            "get-network-status" to GetNetworkStatusHandler(),
            "message-status" to MessageStatusHandler(),
            "open-notify-settings" to OpenNotifySettingsHandler(),
            "translate-url" to TranslateUrlHandler(),
            "exit" to ExitBridgeHandler(),
            "show-log" to ShowLogBridgeHandler(),
            "check-update" to CheckUpdateHandler(),
            "close-file" to CloseFileHandler(),
            "close-native-page" to CloseNativePageHandler(),
            "stop-upload-file" to StopUploadFileHandler(),
            "start-upload-file" to UploadFileHandler(this),
            "login" to bridge { data, call ->
                val params = json(data)
                // Both credentials are read from the page's JSON and passed to LoginCallback,
                // which receives the page callback and answers it.
                val username = params.get("username").asString
                val password = params.get("password").asString
                service.connect(username, password, LoginCallback(this, BaseJSBean(), password, username, call))
            },
            "register" to bridge { data, call ->
                AccountCreatorTask().startCheck("xmpp.example", activity, false, object : AccountCreatorTask.CreatorCallback {
                    // The form argument is not used. The registration fields come entirely from
                    // the page's JSON.
                    override fun createBean(form: o.a.b.a.a0.c.z.b): RegisterParBean = gson.fromJson(data, RegisterParBean::class.java)

                    // Only failures are answered from here, with the task's code and message.
                    override fun onFailure(code: Int, message: String, chain: Array<X509Certificate>?) {
                        val bean = BaseJSBean<Any?>()
                        bean.code = code
                        bean.message = message
                        call.onCallBack(gson.toJson(bean))
                    }
                })
            },
            "scan-image" to bridge { data, call -> io { ScanCoroutine(this, data!!, BaseJSBean(), call).run() } },
            "scan" to bridge { _, call ->
                QRScanActivity.registerCallback(call)
                // The callback is registered before the scan screen starts, so the result has a
                // place to go when the scan finishes.
                QRScanActivity.launch(activity)
            },
            "get-conversation" to bridge { data, call ->
                val params = json(data)
                // "id" must be an integer and "type" a string. The lookup replies from BuddyLookup
                // after its database read.
                io { BuddyLookup(this, params.get("id").asInt, params.get("type").asString, call).lookup() }
            },
            "get-corp-user" to bridge { data, call ->
                val params = json(data)
                // For this call "id" is passed as the corp id argument. CorpUserLoader decides,
                // based on "type", which lookup that id feeds.
                io { CorpUserLoader(this, params.get("type").asString, params.get("id").asInt, BaseJSBean(), call).load() }
            },
            "get-corp-tree" to bridge { data, call -> io { CorpTreeLoader(this, json(data).get("id").asInt, call).load() } },
            "get-corp-users" to bridge { data, call ->
                val corpId = json(data).get("corpId")?.takeUnless { it.isJsonNull }?.asInt
                io { GetCorpUsersCoroutine(corpId, call).run() }
            },
            "get-older-messages" to bridge { data, call ->
                val params = json(data)
                io { GetMessagesBackwardCoroutine(params.get("lastMessageId").asLong, params.get("size").asInt, params.get("id").asInt, params.get("type").asString, call).run() }
            },
            "get-newer-messages" to bridge { data, call ->
                val params = json(data)
                io { messagesForwardTask(this, params.get("lastMessageId").asLong, params.get("id").asInt, params.get("type").asString, params.get("size").asInt, call) }
            },
            "get-recent-buddys" to bridge { _, call -> io { recentBuddysTask(UserProfileHolder.getUserProfile()!!, this, call) } },
            "select-userids" to bridge { data, _ ->
                val bean = gson.fromJson(data, SelectUseridsBean::class.java)
                // Runs the selection callback at once with a null result, and no reply is sent to
                // the page.
                SelectUseridsCallback(bean).onSuccess(null)
            },
            "send-message" to bridge { data, call ->
                val bean = gson.fromJson(data, SendMessageBean::class.java)
                // buddy_id, message and type must all be present in the page's JSON, because each
                // is forced non-null.
                service.sendChatMessage(bean.id, bean.buddy_id!!, bean.message!!, bean.type!!, call)
            },
            "revoke-message" to bridge { data, call ->
                val params = json(data)
                service.revokeMessage(params.get("id").asString, params.get("buddy").asString, call)
            },
            "mark-messages-read" to bridge { data, _ ->
                service.markMessagesRead(gson.fromJson(data, Array<MessageTableInfo>::class.java).toList())
            },
            "load-history" to bridge { data, call ->
                val params = json(data)
                service.loadHistory(params.get("jid").asString, params.get("endDate").asString, params.get("id").asInt, params.get("lastMessageId").asLong, params.get("size").asInt, params.get("type").asString, call)
            },
            "create-room" to bridge { data, call ->
                val params = json(data)
                service.createRoom(params.get("name").asString, params.get("roomJid").asString, call)
            },
            "add-room-members" to bridge { data, call ->
                val params = json(data)
                service.addRoomMembers(stringList(params.get("users")), params.get("roomJid").asString, call)
            },
            "remove-room-members" to bridge { data, call ->
                val params = json(data)
                service.removeRoomMembers(stringList(params.get("users")), params.get("roomJid").asString, call)
            },
            "set-room-subject" to bridge { data, _ ->
                val params = json(data)
                service.setRoomSubject(params.get("subject").asString, params.get("roomJid").asString)
            },
            "dismiss-room" to bridge { data, call -> service.dismissRoom(json(data).get("roomJid").asString, call) },
            "exit-room" to bridge { data, call -> service.exitRoom(json(data).get("roomJid").asString, call) },
            "set-buddy" to bridge { data, call -> service.setBuddy(gson.fromJson(data, SetBuddyBean::class.java), call) },
            "query-user-status" to bridge { data, call -> service.queryUserStatus(call, stringList(json(data).get("userIds"))) },
            "update-user-state" to bridge { data, _ -> service.updateUserState(UserProfileHolder.getUserProfile(), json(data).get("state").asString) },
            "update-user-flag" to bridge { data, call -> service.updateUserFlag(UserProfileHolder.getUserProfile()!!, json(data).get("flag").asBoolean, call) },
            "send-notifications" to bridge { data, _ -> service.sendNotifications(gson.fromJson(data, Array<NotifyDataBean>::class.java).toList()) },
            "sync-user-data" to bridge { _, call -> service.syncUserData(call) },
            "request-sync" to bridge { _, _ -> service.requestSync() },
            "change-password" to bridge { data, call -> service.changePassword(json(data).get("password").asString, call) },
            "submit-profile" to bridge { data, call ->
                val params = json(data)
                val profile = gson.fromJson(params.get("profile"), UserProfile::class.java)
                // "check" defaults to false when the page omits it. A connected session is
                // required.
                ChangeUserTask(service.connectedSession!!).submitWithCheck(profile, params.get("check")?.asBoolean ?: false, call)
            },
            "require-access-token" to bridge { _, call -> RequestTokenTask(service.connectedSession!!, call).run() },
            "commit-solitaire" to bridge { data, call -> CommitSolitaireTask(service.connectedSession!!, call, data!!).run() },
            "get-solitaire" to bridge { data, call -> RequestSolitaireTask(service.connectedSession!!, call, data!!).run() },
            "create-group" to bridge { data, call -> CreateRoomTask(service.connectedSession!!).createRoom(call, stringList(json(data).get("userIds"))) },
            "my-files-all" to bridge { data, call -> RequestMyFileAllTask(call, gson.fromJson(data, FIleBroBean::class.java)).run() },
            "my-files-received" to bridge { data, call -> RequestMyFileReceiveTask(call, gson.fromJson(data, FIleBroBean::class.java)).run() },
            "my-files-sent" to bridge { data, call -> RequestMyFileSendTask(call, gson.fromJson(data, FIleBroBean::class.java)).run() },
            "push-unbind" to bridge { data, call -> PushUnbindTask(json(data).get("alias").asString, service.connectedSession, call).run() },
            "start-call" to bridge { data, call -> PermissionTask(service.connectedSession!!, call, gson.fromJson(data, NativeCallBean::class.java), activity).run() },
            "open-camera" to bridge { data, call -> FileHandler(activity).openCamera(data, call) },
            "open-file" to bridge { data, call -> FileHandler(activity).openFile(data!!, call) },
            "pick-files" to bridge { _, call -> FileHandler(activity).pickFiles(call) },
            "open-gallery" to bridge { data, call ->
                FileHandler.usage = data
                // The page's data is stored on FileHandler's shared usage field before the gallery
                // opens, so it is set once for each open call.
                FileHandler(activity).openGallery(call)
            },
            "save-file-as" to bridge { data, call -> FileHandler(activity).saveFileAs(data!!, call) },
            "save-thumb" to bridge { data, call -> FileHandler(activity).saveThumb(data!!, call) },
            "play-audio" to bridge { data, call -> AudioPlayer.play(gson.fromJson(data, FileBean::class.java), call) },
            "set-status-bar-color" to bridge { data, _ -> ChannelHelper.setStatusBarColor(gson.fromJson(data, MapTypeToken().type)) },
            "sql-query" to bridge { data, call ->
                val params = json(data)
                // "dataType" defaults to an empty string. "args" and "transaction" are optional,
                // and the executor's result is serialized directly as the reply, without a
                // BaseJSBean wrapper.
                call.onCallBack(gson.toJson(SqlExecutor.query(params.get("sql").asString, params.get("dataType")?.asString ?: "", args(params), params.get("transaction")?.asString)))
            },
            "sql-execute" to bridge { data, call ->
                val params = json(data)
                call.onCallBack(gson.toJson(SqlExecutor.execute(params.get("sql").asString, args(params), params.get("transaction")?.asString)))
            },
            "begin-transaction" to bridge { data, call -> answerCode(call, SqlExecutor.beginTransaction(json(data).get("transaction").asString)) },
            "commit-transaction" to bridge { data, call -> answerCode(call, SqlExecutor.commitTransaction(json(data).get("transaction").asString)) },
            "end-transaction" to bridge { data, call -> answerCode(call, SqlExecutor.endTransaction(json(data).get("transaction").asString)) },
            "get-key-value" to bridge { data, call -> answer(call, UserStore.getKeyValue(myId(), json(data).get("k").asString)) },
            "save-key-value" to bridge { data, call -> answer(call, UserStore.saveKeyValue(myId(), gson.fromJson(data, KeyValueBean::class.java))) },
            "delete-key-value" to bridge { data, call -> answer(call, UserStore.deleteKeyValue(myId(), json(data).get("k").asString)) },
            "save-qrcode" to bridge { data, call -> answer(call, ImageSaver.saveQrCodeToCache(data!!, activity)) },
            "start-record" to bridge { _, call -> answer(call, AudioRecorder.start()) },
            "stop-record" to bridge { _, call ->
                val path = AudioRecorder.getFilePath()
                // The path is read before stopping. It is returned only when stop() reports true;
                // otherwise data is null. Either way the code is set to OK.
                answer(call, if (AudioRecorder.stop()) path else null)
            },
            "cancel-record" to bridge { _, call -> answer(call, AudioRecorder.cancel()) },
        )
        // Each name becomes a bridge handler on this page. A name repeated in the map above would
        // keep only its last handler.
        handlers.forEach { (name, handler) -> webView.registerHandler(name, handler) }
    }

    /**
     * Wraps a lambda as a BridgeHandler and passes it only the data and callback, ignoring the
     * context.
     */
    private fun bridge(work: (String?, CallBackFunction) -> Unit): BridgeHandler = object : BridgeHandler() {
        override fun handler(context: Context?, data: String?, function: CallBackFunction) = work(data, function)
    }

    /**
     * Each call creates a new scope on the IO dispatcher. The job is not stored, so nothing here
     * cancels it when the page or activity goes away.
     */
    private fun io(work: suspend () -> Unit) {
        CoroutineScope(Dispatchers.IO).launch { work() }
    }

    /**
     * The page data must be a JSON object; any other JSON value makes asJsonObject throw.
     */
    private fun json(data: String?) = JsonParser.parseString(data).asJsonObject

    /**
     * Returns null when "args" is absent or JSON null. Otherwise it is deserialized into a map
     * using MapTypeToken's type.
     */
    private fun args(params: JsonObject): Map<String, Any>? = params.get("args")?.takeUnless { it.isJsonNull }?.let { gson.fromJson(it, MapTypeToken().type) }

    /**
     * Reads the signed-in user's id as an Int and requires a profile to exist.
     */
    private fun myId() = UserProfileHolder.getUserProfile()!!.id.toInt()

    /**
     * Answers with the data and the OK code set by setCodeOK. A null data value is still sent as a
     * success.
     */
    private fun answer(call: CallBackFunction, data: Any?) {
        val bean = BaseJSBean<Any?>()
        bean.data = data
        bean.setCodeOK()
        call.onCallBack(gson.toJson(bean))
    }

    /**
     * Sends only the given code, with no data or message, for the transaction calls.
     */
    private fun answerCode(call: CallBackFunction, code: Int) {
        val bean = BaseJSBean<Any?>()
        bean.code = code
        call.onCallBack(gson.toJson(bean))
    }

    /**
     * The element must be a JSON array whose items are strings. A missing field gives null here
     * and fails.
     */
    private fun stringList(element: JsonElement): List<String> = element.asJsonArray.map { it.asString }



    /**
     * Looks up a single conversation for the page and answers with it.
     */
    class BuddyLookup(
        private val handler: JSActionHandler,
        private val id: Int,
        private val type: String,
        private val call: CallBackFunction
    ) {
        /**
         * The database read happens on the caller's dispatcher, which is IO when started through
         * io, and needs a profile with a jid.
         */
        suspend fun lookup() {
            val profile = UserProfileHolder.getUserProfile()
            val bean = handler.messageDb.getSingleConversation(id, profile!!.jid!!, type)
            val baseJSBean = BaseJSBean<MessageGuyBean>()
            baseJSBean.data = bean
            baseJSBean.setCodeOK()

            // The callback is invoked on the main dispatcher.
            withContext(Dispatchers.Main) {
                call.onCallBack(handler.gson.toJson(baseJSBean))
            }
        }

    }

    /**
     * Finds one corp user and answers with it, choosing the lookup from the chat type.
     */
    class CorpUserLoader(
        private val handler: JSActionHandler,
        private val type: String,
        private val corpId: Int,
        private val baseJSBean: BaseJSBean<CorpUserBean>,
        private val call: CallBackFunction
    ) {


        /**
         * Both branches fill the shared bean and reply on the main dispatcher. Any type other than
         * "groupchat" or "chat" returns without replying.
         */
        suspend fun load() {
            when (type) {
                "groupchat" -> {
                    // In group chats the number is treated as the corp user's own id.
                    val bean = UserStore.findCorpUserById(corpId)
                    baseJSBean.data = bean
                    baseJSBean.setCodeOK()
                    withContext(Dispatchers.Main) {
                        call.onCallBack(handler.gson.toJson(baseJSBean))
                    }

                }

                "chat" -> {
                    // In one-to-one chats the same number is treated as a user id.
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


    /**
     * Lists the child corps under a given id, within the signed-in user's corp code.
     */
    class CorpTreeLoader(
        private val handler: JSActionHandler,
        private val id: Int,
        private val call: CallBackFunction
    ) {

        suspend fun load() {
            // The user's profile and its corp_code_path must both be present.
            val corpCodePath = UserProfileHolder.getUserProfile()!!.corp_code_path!!
            // Takes the first four characters as the corp code, so "ABCD0102" gives "ABCD". The
            // path must be at least four characters long.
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

    /**
     * Exits the whole app through the activity stack and sends no reply.
     */
    class ExitBridgeHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String?, function: CallBackFunction) {
            AppLogger.log("exit :$data")
            ActivityStack.exitApp(AppContext.getApplication())
        }
    }

    /**
     * Always answers code 0 with data false, whatever the page sends.
     */
    class ShowLogBridgeHandler : BridgeHandler() {
        override fun handler(context: Context?, data: String?, function: CallBackFunction) {
            AppLogger.log("show-log :$data")
            val logBean = BaseJSBean<Boolean>()
            logBean.code = 0
            logBean.message = "成功"
            logBean.data = false
            function.onCallBack(Gson().toJson(logBean))
        }
    }

    /**
     * Lists corp users for an optional corp id, then replies on the main dispatcher through a
     * nested reply class.
     */
    internal inner class GetCorpUsersCoroutine(private val corpId: Int?, private val call: CallBackFunction) {
        suspend fun run() {
            val list: List<CorpUserBean> = UserStore.listCorpUsers(corpId)
            val baseJSBean = BaseJSBean<List<CorpUserBean>>()
            baseJSBean.data = list
            baseJSBean.setCodeOK()
            withContext(Dispatchers.Main) {
                CorpUsersReplyCoroutine(baseJSBean).reply()
            }
        }

        /**
         * As an inner class, it reaches both the outer call field and the handler's shared Gson.
         */
        internal inner class CorpUsersReplyCoroutine(private val bean: BaseJSBean<*>) {
            fun reply() {
                call.onCallBack(this@JSActionHandler.gson.toJson(bean))
            }
        }
    }

    /**
     * Loads older messages for a chat or room. It answers either with local results or by handing
     * the request to the service's history loader, and mark records decide which path applies.
     */
    internal inner class GetMessagesBackwardCoroutine(private val lastMessageId: Long, private val size: Int, id: Int, type: String, call: CallBackFunction) {
        private val id: Int
        private val type: String
        private val call: CallBackFunction

        /**
         * Local messages before lastMessageId and the mark records for the conversation are read
         * first. The branches below then either reply at once or find an anchor message whose time
         * bounds the server history request.
         */
        suspend fun run() {
            val bean = BaseJSBean<Any?>()
            val messages: List<MessageBean> = messageDb.loadOlderMessages(
                lastMessageId, size, id, profileId, type
            )
            val marks: List<MessageMarkBean> = MessageMarkDao.loadMarks(id, type)
            var anchor: MessageBean? = null
            // With no local messages, the empty list is sent. This branch does not return, so
            // execution continues below with a null anchor.
            if (!ListUtils.isNotEmpty(messages)) { //消息为空
                bean.data = messages
                bean.setCodeOK()
                val s = gson.toJson(bean)
                withContext(Dispatchers.Main) { MessageListReplyCoroutine(s).reply() }
            } else {
                // With no marks, the anchor is the message at lastMessageId, and the request goes
                // on to the server.
                if (!ListUtils.isNotEmpty(marks)) {
                    anchor = messageDb.getMessageBean(lastMessageId)
                    AppLogger.log("标签记录本地没有记录拉取服务器同步一下")
                } else {
                    val mark = marks[0]
                    AppLogger.log("标签记录" + Gson().toJson(mark))
                    // Only the first mark is examined. An is_top value of 1 means the local list
                    // is final, so it is returned and the method ends.
                    if (mark.is_top == 1L) { //标记过并且在顶部直接返回
                        bean.data = messages
                        bean.setCodeOK()
                        val s = gson.toJson(bean)
                        withContext(Dispatchers.Main) { TopMarkReplyCoroutine(s).reply() }
                        AppLogger.log("标签记录本地包含并且到顶直接返回")
                        return
                    } else {
                        // A mark that is not on top is matched against the loaded messages. No
                        // match sends the local list and ends; a match becomes the anchor for the
                        // server request.
                        anchor = MessageMarkDao.findMatchingMessage(messages, mark)
                        if (anchor == null) { //标记过并且本地不包含直接返回当前获取到的结果
                            bean.data = messages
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
            // The anchor id with its last three digits removed is used as a millisecond time, so
            // 1700000000000123 becomes 1700000000000. If the id has three or fewer digits,
            // substring or toLong throws, the result is null, and the current time is used.
            val anchorTime = anchor?.let {
                try {
                    return@let it.id.toString().substring(0, it.id.toString().length - 3).toLong()
                } catch (e: Exception) {
                    return@let null
                }
            }
            val jid: String
            // A "chat" type resolves the friend's jid and any other type resolves the room's jid.
            // A missing profile, jid or room throws NullPointerException.
            jid = if ("chat" == type) {
                val friendBean: UserProfile = UserStore.getProfileById(id) ?: throw NullPointerException()
                friendBean.jid ?: throw NullPointerException()
            } else {
                val roomBean: MucBean = RoomDao.getRoomById(id) ?: throw NullPointerException()
                roomBean.jid //房间jid
            }
            // Formats the end of the history window with millisecond precision, from the anchor
            // time if one was found, otherwise from now.
            val endDate = if (anchorTime != null) {
                DateUtil.formatTime(anchorTime, SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()))
            } else {
                DateUtil.formatTime(DateUtil.currentMillis(), SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()))
            }
            //去服务器获取消息内容
            if (service.connectedSession != null) { //如果为空返回当前本地消息
                // With a session present, the service receives the page callback and answers it
                // with the server's history.
                service.loadHistory(jid, endDate, id, lastMessageId, size, type, call)
            } else {
                // Without a session, the local messages are sent back as the fallback.
                bean.data = messages
                val st = gson.toJson(bean)
                withContext(Dispatchers.Main) { FallbackReplyCoroutine(st).reply() }
            }
        }

        /**
         * Read on each access rather than cached. It throws NullPointerException when no profile
         * is signed in.
         */
        private val profileId: Int
            private get() {
                val user: UserProfile? = UserProfileHolder.getUserProfile()
                return if (user != null) user.id.toInt() else throw NullPointerException()
            }

        /**
         * Each of these reply classes just passes the prepared JSON string to the outer callback.
         * They are called inside withContext on the main dispatcher.
         */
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

        /**
         * Copies the constructor arguments into the private fields that the run method and the
         * reply classes read.
         */
        init {
            this.id = id
            this.type = type
            this.call = call
        }
    }
}
