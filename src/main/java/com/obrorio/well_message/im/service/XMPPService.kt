/*
 * Runs a bound, sticky Android service that owns one JaxmppConnector, logs it in, keeps the
 * connection alive and offers chat, room and account operations to the rest of the app. connect()
 * starts the login on an IO coroutine, and the connector reports back to onSuccess or onError
 * because this service is its connectionListener. onSuccess runs the post-login requests through
 * SyncCallback, resends queued chat messages and starts a Timer that calls scheduleSync every 15
 * seconds. scheduleSync arms a delayed Handler message, and handleMessage turns it into a
 * reconnect unless a ping reply removes it first; onError, network events and the foreground event
 * use the same handleMessage path. Login results go either to the stored connectCallback or out as
 * SDOnlineEvent posts, and most operations act only while connectedSession is non-null.
 */
package com.obrorio.well_message.im.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.text.TextUtils
import app.database.MessageDBManager
import app.database.RoomDao
import app.database.UserStore
import app.im.handler.ChatMessageHandler
import app.im.handler.MucHandler
import app.im.handler.PresenceHandler
import app.im.handler.StreamManagementHandler
import app.im.task.ChangePasswordTask
import app.im.task.ChangeUserTask
import app.im.task.DismissRoomTask
import app.im.task.ExitRoomTask
import app.im.task.InviteJoinRoomTask
import app.im.task.KickFromRoomTask
import app.im.task.NotifyDataTask
import app.im.task.OfflineHistoryTask
import app.im.task.RecentContactsSync
import app.im.task.RevokeMessageTask
import app.im.task.RoomConfigTask
import app.im.task.MarkTagTask
import app.im.task.SyncUserDataTask
import app.im.task.UserProfileCallback
import app.im.task.UserStatusTask
import app.presence.ChatItemType
import app.presence.StanzaListener
import app.presence.DataFormResponseHandler
import app.presence.IqRequests
import app.presence.JaxmppConnector
import app.presence.MessageSender
import app.presence.MucMessageCache
import app.presence.PresenceBatcher
import app.presence.PresenceCache
import app.presence.TimeoutManager
import app.presence.ServerTimeSync
import app.util.UserProfileHolder
import app.util.AppLogger
import app.util.DateUtil
import app.util.ListUtils
import app.util.MessageAppBuddyDao
import app.util.NetworkState
import app.util.NotificationHelper
import app.util.PushManager
import com.google.gson.Gson
import com.obrorio.well_message.APP
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.MessageTableInfo
import com.obrorio.well_message.bean.NotifyDataBean
import com.obrorio.well_message.bean.SetBuddyBean
import com.obrorio.well_message.bean.UserProfile
import com.obrorio.well_message.event.AppBuddyChangeEvent
import com.obrorio.well_message.event.AqgkStatusEvent
import com.obrorio.well_message.event.LoginStatusEvent
import com.obrorio.well_message.event.ManualConnectEvent
import com.obrorio.well_message.event.MessageReadEvent
import com.obrorio.well_message.event.MucAdminEvent
import com.obrorio.well_message.event.NetStateChangeEvent
import com.obrorio.well_message.event.ReadAdminEvent
import com.obrorio.well_message.event.RunBackgroundEvent
import com.obrorio.well_message.event.RunForegroundEvent
import com.obrorio.well_message.event.SDMessageReceivedEvent
import com.obrorio.well_message.event.SDOnlineEvent
import com.obrorio.well_message.event.UpdateAppBuddyEvent
import com.obrorio.well_message.event.UserAdminEvent
import com.obrorio.well_message.event.UserProfileChangeEvent
import com.obrorio.well_message.receiver.NetStateReceiver
import com.obrorio.well_message.utils.FloatingManager
import com.orhanobut.hawk.Hawk
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import o.a.a.b as Jaxmpp
import o.a.b.a.c_2 as AsyncCallback
import o.a.b.a.d_2 as BareJID
import o.a.b.a.g_2 as Connector
import o.a.b.a.i_2 as JID
import o.a.b.a.n_2 as SessionObject
import o.a.b.a.o_2 as UIDGenerator
import o.a.b.a.q as XMPPException
import o.a.b.a.z.b as Element
import o.a.b.a.z.d_2 as ElementFactory
import o.a.b.a.a0.c.e_2 as EntityTimeModule
import o.a.b.a.a0.c.j_2 as PingModule
import o.a.b.a.a0.c.k_2 as ResourceBinderModule
import o.a.b.a.a0.c.p.f_2 as SaslModule
import o.a.b.a.a0.c.v.c_2 as MucModule
import o.a.b.a.a0.c.v.e_2 as Room
import o.a.b.a.a0.d.a as IQ
import o.a.b.a.a0.d.d_2 as Stanza
import o.a.b.a.a0.d.e_2 as StanzaType
import java.util.Timer
import java.util.TimerTask
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Implements Handler.Callback so the main-looper handler's delayed watchdog message lands in
 * handleMessage, and StanzaListener so the connector can report login success and errors to
 * onSuccess and onError.
 */
class XMPPService : Service(),Handler.Callback, StanzaListener {
    /**
     * Incremented by failed connects that have no lastError and by non-auth onError calls, and
     * reset to 0 in onSuccess; connect posts "offline" once it exceeds 3, and onError acts once it
     * reaches 4.
     */
    private var retryCount = 0//连接失败重试次数

    /**
     * Created in onCreate; any method that reads it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var jaxmpp: JaxmppConnector
    /**
     * Created only in onRunForegroundEvent and acquired in onRunBackgroundEvent; it is released on
     * destroy or on the next foreground event.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Set once by showOnePixel and removed from the window in onDestroy.
     */
    private var onePixel: FloatingManager.OnePixel? = null
    /**
     * Replaced on login, foreground and background switches, with the old timer cancelled first,
     * so at most one timer is live.
     */
    private var pingTimer: Timer? = null

    private val tag = "XMPPService"//日志TAG

    private val binder = LocalBinder()   // 声明一个自定义IBinder对象

    companion object {
        // What-code of the watchdog message that scheduleSync arms; a ping reply removes it,
        // otherwise it reaches handleMessage and can trigger a reconnect.
        private val PING_MESSAGE_WHAT = 101
        // Held statically until the next foreground event posts it on EventBus and clears it.
        private var pendingEvent: SDMessageReceivedEvent? = null

        //是否已登录
        private var loggedIn = false
        fun isLoggedIn(): Boolean = loggedIn

        fun setLoggedIn(loggedIn: Boolean) {
            this.loggedIn = loggedIn
        }

        fun setPendingEvent(sdMessageReceivedEvent: SDMessageReceivedEvent?) {
           this.pendingEvent = sdMessageReceivedEvent
        }
    }
    /**
     * 自定义IBinder类
     */
    inner class LocalBinder : Binder() {

        fun getService(): XMPPService {
                return this@XMPPService
        }
    }

    /**
     * Every bind gets the same LocalBinder, so clients call methods on the running instance
     * through getService().
     */
    override fun onBind(intent: Intent): LocalBinder {
        return binder
    }

    /**
     * Wires the handlers and the listener into the connector; this has to happen before the first
     * connect, which onStartCommand can issue right after creation.
     */
    override fun onCreate() {
        super.onCreate()
        //连接状态回调
        jaxmpp = JaxmppConnector(this)
        jaxmpp.presenceHandler = presenceHandler//好友状态回调
        jaxmpp.messageHandler = chatMessageHandler
        jaxmpp.mucHandler = mucHandler
        jaxmpp.ackStreamHandler = StreamManagementHandler()
        jaxmpp.connectionListener = this
        val probeLogger = Logger.getLogger("sddz.jaxmpp")
        probeLogger.level = Level.ALL

        //设置保活定时
        scheduleKeepAlive()
        //注册网络连接广播
        registerReceiver(netStateReceiver,netStateReceiver.createIntentFilter())

        //注册EventBus
        EventBus.getDefault().register(this)
    }

    /**
     * Only "connect_action" is handled. An already connected session just announces online again;
     * otherwise it logs in with the user_name and user_pwd extras, and the !! throws if either is
     * missing. START_STICKY asks the system to recreate the service after it is killed, and that
     * restart's null intent matches no branch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLogger.i(tag, "onStartCommand $startId")
        when(intent?.action){
            "connect_action" ->{
                if (connectedSession != null) {
                    EventBus.getDefault().post(SDOnlineEvent(true, "online"))
                }else{
                    val accountName = intent?.getStringExtra("user_name")
                    val pwd = intent?.getStringExtra("user_pwd")
                    // No callback is passed, so the outcome is reported only through SDOnlineEvent
                    // posts.
                    connect(accountName!!, pwd!!)
                }
            }

        }
        return START_STICKY
    }


    override fun onDestroy() {
        super.onDestroy()
        NotificationHelper.instance.stopForegroundNotice(this)
        // A destroyed service neither pings nor reconnects: connect refuses, listener and timer go first,
        // and a wake lock held from the background is released.
        destroyed = true
        jaxmpp.connectionListener = null
        pingTimer?.cancel()
        if (wakeLock?.isHeld == true) wakeLock?.release()
        jaxmpp.disconnect()
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(netStateReceiver)
        EventBus.getDefault().unregister(this)
        onePixel?.let {
            FloatingManager.instance.removeView(it)
        }
        AppLogger.i(tag, "onDestroy")
    }

    /**
     * Null while the connector has no session; scheduleSync and the foreground handler compare it
     * against the connected state.
     */
    fun getConnectorState(): Connector.g_3?{
        return jaxmpp.jaxmpp?.c()?.state
    }

    /**
     * Bound to the main looper with this service as callback, so watchdog messages and
     * ReconnectRunnable both run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper(), this)
    private val pingPeriod = 15*1000L

    /**
     * Shared reconnect check, and it does nothing while NotificationHelper reports isForeground.
     * After 300 ms on an IO coroutine it stops on lost network (disconnecting when k() is true),
     * on a missing stored profile, on a connecting state, or within 1000 ms of the last reconnect.
     * Only then does it post a ReconnectRunnable. The message contents are only logged, and the
     * method returns false on every path.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (NotificationHelper.instance.isForeground) return false
        AppLogger.d("SynchronizedhandleMessage${msg.obj}")
        CoroutineScope(Dispatchers.IO).launch {
            delay(300)
            //网络没连接
            if (!NetworkState.instance.isConnected){
                if (jaxmpp.jaxmpp?.k() == true) {
                    disconnect(false)
                }
                return@launch
            }
            val loginProfile = UserProfileHolder.getUserProfile() ?: return@launch
            jaxmpp.jaxmpp?.let {
                if (Connector.g_3.connecting == it.c().state) return@launch
                val nowTime = System.currentTimeMillis()
                // Throttle example: with a last reconnect at 10 000 ms and now at 10 600, the 600
                // ms gap is under 1000, so this attempt is dropped.
                if ((nowTime - lastConnectTime) < 1000 ) {
                    AppLogger.d("SynchronizedhandleMessage两次小于1秒钟")
                    return@launch
                }
                if(Connector.g_3.connected ==it.c().state){
                    it.B(true)
                }
                // The runnable carries nowTime, which becomes the new throttle base once it runs
                // on the main thread.
                handler.post(ReconnectRunnable(nowTime, loginProfile))
            }
        }

        return false
    }
    /**
     * Throws if the stored profile has a null jid or password; the jid goes into connect as the
     * account part.
     */
    inner class ReconnectRunnable(private val lastTime: Long, private val profile: UserProfile) : Runnable {
        override fun run() {
            lastConnectTime = lastTime
            connect(profile.jid!!,profile.password!!)
            AppLogger.d("重连连接")
        }
    }

    /**
     * Runs on each ping tick and proceeds only while connected with a stored profile. It arms one
     * watchdog message after interval (5000 ms by default) unless one is pending, pings, and
     * requests server time. The override d, which receives the measured time, removes that
     * message, so without it handleMessage runs about 5 s later.
     */
    fun scheduleSync(isConnected: Boolean,interval: Long = 5000) {
        if (Connector.g_3.connected != getConnectorState()) {
            return
        }
        if (UserProfileHolder.getUserProfile() != null) {
            try {
                jaxmpp.jaxmpp?.let {
                    if (!handler.hasMessages(PING_MESSAGE_WHAT)) {
                        handler.sendEmptyMessageDelayed(PING_MESSAGE_WHAT, interval)
                        AppLogger.d("SynchronizedhandleMessage==sendEmptyMessageDelayed")
                    }

                    val pingModule = it.f(PingModule::class.java)
                    pingModule?.S0(JID.f("xmpp.example"), object : PingModule.a() {
                        override fun b(responseStanza: Stanza?, error: XMPPException.a?) {
                            AppLogger.d("SynchronizedhandleMessageonError")
                        }

                        override fun c() {
                            AppLogger.d("SynchronizedhandleMessageonTimeout")
                        }

                        override fun d(time: Long) {
                            AppLogger.d("SynchronizedhandleMessage当前延时:$time")
                            // isConnected is true only for the foreground ping task, so only
                            // foreground replies delete the lastUpdateTime mark.
                            if (isConnected) {
                                val profile = UserProfileHolder.getUserProfile()
                                Hawk.delete("lastUpdateTime${profile?.jid}")
                            }
                            val now = ServerTimeSync.estimateServerTime()?:DateUtil.now
                            val profile = UserProfileHolder.getUserProfile()
                            // Stores a mark 5*60*1000 = 300 000 ms before the estimated server
                            // time, using DateUtil.now when there is no estimate; a null profile
                            // makes the key suffix the literal text "null".
                            Hawk.put("lastTime${profile?.jid}",now-5*60*1000)
                            handler.removeMessages(PING_MESSAGE_WHAT)
                            AppLogger.d("SynchronizedhandleMessage==removeMessages")
                        }
                    })
                    val entity = it.f(EntityTimeModule::class.java)
                    ServerTimeSync.requestServerTime(entity)
                }
            }catch (e: Exception){
                e.printStackTrace()
                AppLogger.d("SynchronizedhandleMessage==${e.message}")
                val message = Message.obtain()
                message.obj = "pingServerException"
                handleMessage(message)
            }
        }
    }

    /**
     * Written only by ReconnectRunnable; handleMessage refuses to reconnect within 1000 ms of it.
     */
    private var lastConnectTime = 0L
    //监听网络广播
    private val netStateReceiver = NetStateReceiver()

    /**
     * 当前已连接的会话，未登录或未连接时为null
     */
    val connectedSession: Jaxmpp?
        get() {
            // Recomputed and logged on every read, so two reads in one method can disagree; any
            // state other than connected, including connecting, yields null.
            if (UserProfileHolder.getUserProfile() != null) {
                val session = jaxmpp.jaxmpp
                if (session != null) {
                    AppLogger.d("状态:${session.c().state}")
                    if (session.c().state == Connector.g_3.connected) {
                        return session
                    }
                }
            }
            return null
        }

    /**
     * Like the other connectedSession?.let operations, this does nothing when offline, and
     * callBackFunction is then never called; inside run, both task methods are called on the same
     * task object.
     */
    fun addRoomMembers(user: List<String>, roomJid: String, callBackFunction: CallBackFunction) {
        connectedSession?.let {
            InviteJoinRoomTask(it).run {
                prepareInvite(user, roomJid, callBackFunction)
                sendResult()
            }
        }
    }

    /**
     * 保活计划
     */
    private fun scheduleKeepAlive() {
        val intent = Intent().apply {
            setClass(this@XMPPService, XMPPService::class.java)
            action = keepAliveAction
        }
        val sender = PendingIntent.getService(this@XMPPService, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + keepAliveInterval,
            keepAliveInterval,
            sender
        )
    }

    /**
     * Sends only when the room exists in RoomDao and L0 returns a non-null room for its stored
     * jid; otherwise nothing happens.
     */
    fun setRoomSubject(subject: String, roomJid: String) {
        RoomDao.getRoomByJid(roomJid)?.let { baseRoom ->
            connectedSession?.let {
                val roomsManager = it.f(MucModule::class.java)
                val room = roomsManager?.L0(BareJID.a(baseRoom.jid))
                if (room != null) {
                    messageSender.setRoomSubject(room, subject)
                }
            }
        }
    }

    fun removeRoomMembers(user: List<String>, roomJid: String, callBackFunction: CallBackFunction) {
        connectedSession?.let {
            KickFromRoomTask(it).run {
                kickFromRoom(user, roomJid, callBackFunction)
                retry()
            }
        }
    }

     fun queryUserStatus(call: CallBackFunction, userIds: List<String>) {
        connectedSession?.let {
            UserStatusTask(it).query(call, userIds)
        }
    }

    /**
     * Set by setBuddy and read by clearChatHistory's result handler, so the clear-history reply
     * goes to the callback from the latest setBuddy call; nothing resets it.
     */
    private var buddyCallback: CallBackFunction? = null
    fun setBuddy(sb: SetBuddyBean, callback: CallBackFunction? = null) {
        connectedSession?.let {
            buddyCallback = callback
            MarkTagTask(it, sb).run()
        }
    }

    private var connectCallback: UserProfileCallback? = null
    /**
     * Set once in onDestroy; connect then returns at once, which also ends the chain of delayed
     * retries.
     */
    private var destroyed = false

    /**
     * connectCallback is kept in a field so that retries, SyncCallback and RecentContactsSync
     * can reach it. Result -1 ends quietly and 0 means logged in. Any other value with a lastError
     * gives 402 for an invalid authzid, otherwise 401, and the stored profile is cleared. Without
     * a lastError it retries while a profile and network exist, and otherwise reports 400.
     * A reconnect without a callback keeps the one still waiting.
     */
    fun connect(name: String, pwd: String, callback: UserProfileCallback? = null) {
        if (destroyed) return
        if (callback != null) connectCallback = callback
        val scope = CoroutineScope(Dispatchers.IO)
        // Room join times are reloaded and pending presence batches dropped before every attempt,
        // including each retry.
        UserProfileHolder.loadRoomJoinTimes()
        PresenceBatcher.clearPending()
        scope.launch {
            // The login name is the app channel, a "|" and the account, so "a" becomes
            // "<channel>|a".
            val loginResult = jaxmpp.connect(APP.getClientName() +"|" + name, pwd)
            AppLogger.i(tag, "login is $loginResult !!!")
            if (loginResult == -1) return@launch
            UserProfileHolder.setEnabled(loginResult == 0)
            setLoggedIn(loginResult == 0)
            if (loginResult == 0 ) {
                setupModules(jaxmpp.jaxmpp)
            } else {
                UserProfileHolder.setEnabled(false)
                setLoggedIn(false)
                if (null != jaxmpp.lastError) {
                    val errorCode: Int
                    val errorReason: String
                    if (SaslModule.d_2.invalid_authzid == jaxmpp.lastError) {
                        errorCode = 402
                        errorReason = "authzid_error"
                    } else {
                        errorCode = 401
                        errorReason = "password_error"
                    }
                    UserProfileHolder.clearUserProfile()
                    EventBus.getDefault().post(SDOnlineEvent(false, errorReason))
                    connectCallback?.onProfileResult(errorCode, null)
                    connectCallback = null
                } else if (UserProfileHolder.getUserProfile() != null && NetworkState.instance.isConnected) {
                    AppLogger.d("connect 失败！！！")
                    // Example: failures one to three only wait 4000 ms and retry; the fourth and
                    // each later one also post "offline". Retries continue until success, an auth
                    // error, lost network, a removed profile or destroy.
                    retryCount++
                   if (retryCount > 3){
                       EventBus.getDefault().post(SDOnlineEvent(false, "offline"))
                   }
                    delay(4000)
                    connect(name, pwd, connectCallback)
                } else {
                    EventBus.getDefault().post(SDOnlineEvent(false, "service_error"))
                    connectCallback?.onProfileResult(400, null)
                    connectCallback = null
                }
            }
        }

    }

    /**
     * 处理管理员消息
     */
    fun handleMucAdmin(event: MucAdminEvent) {
        // The bare JID is taken from the event message before the session check, and
        // MucAdminListener then handles the room query result.
        val bareJID = event.msg.C().b()
        connectedSession?.let {
            IqRequests.sendRoomQuery(it, MucAdminListener(it, bareJID, event))
        }
    }

    /**
     * 处理已读消息
     */
    fun handleReadAdmin(maxTime: String?) {
        connectedSession?.let {
            IqRequests.sendReadQuery(it, MessageReadListener(maxTime))
        }
    }

    fun updateUserFlag(user: UserProfile, flag: Boolean, function: CallBackFunction) {
        connectedSession?.let {
            ChangeUserTask(it).submitWithCheck(user, flag, function)
        }
    }

    /**
     * 标记消息已读
     */
    fun markMessagesRead(ids: List<MessageTableInfo>) {
        // Builds an IQ from sessionManagerJid, a generated UID and StanzaType.set, with one "item"
        // per message under the "sddz:read-message" query. Items for buddyIDs that match the
        // substring test need a senderId and carry room_jid and jid; the rest carry the buddy as
        // jid. It returns early for an empty list or when no item remains; otherwise
        // ReadReceiptCallback gets the whole input list.
        val session = this.connectedSession
        if (session != null) {
            val iq = IQ.L().apply {
                J(JID.f(IqRequests.sessionManagerJid))
                I(UIDGenerator.a())
                K(StanzaType.set)
            }

            val child = IqRequests.buildQuery("sddz:read-message")
            if (ids.isEmpty()) return
            for (message in ids) {
                val readItem = ElementFactory.a("item")
                readItem.j("id", message.serverID)
                val item: Element? = if (message.buddyID.contains("muc.im.example")) {
                    if (!TextUtils.isEmpty(message.senderId)) {
                        readItem.j("room_jid", message.buddyID)
                        readItem.j("jid", message.senderId)
                        readItem
                    } else {
                        null
                    }
                } else {
                    readItem.j("jid", message.buddyID)
                    readItem
                }
                item?.let {
                    child.i(it)
                }

            }
            if (child.e("item").isEmpty()) return
            iq.i(child)
            session.u(iq, ReadReceiptCallback(ids))
        }
    }



    /**
     * In a, it joins the local ids with commas and cuts the trailing one, so ids 3 and 7 become
     * "3,7", then passes the text to updateServerRead; b and c are empty.
     */
    class ReadReceiptCallback(private val ids: List<MessageTableInfo>) : AsyncCallback {
        override fun a(responseStanza: Stanza?) {
            val idsBuilder: StringBuilder =StringBuilder()
            ids.forEach{
               idsBuilder.append("${it.getId()},")
            }
            idsBuilder.deleteCharAt(idsBuilder.lastIndex)
            val joinedIds = idsBuilder.toString()
            val count = MessageDBManager.updateServerRead(joinedIds)
            AppLogger.d("更新服务器已读:${count}")
        }
        override fun b(responseStanza: Stanza?, error: XMPPException.a?) {

        }
        override fun c() {

        }
    }

    /**
     * 发送通知数据
     */
    fun sendNotifications(list: List<NotifyDataBean>?) {
        // A null list is handed to NotifyDataTask as it is.
        connectedSession?.let {
            NotifyDataTask(it, list).run()
        }

    }

    /**
     * 撤回消息
     */
    fun revokeMessage(id: String, buddy: String, callBackFunction: CallBackFunction) {
        connectedSession?.let {
            RevokeMessageTask(it).run {
                prepareRequest(id, buddy, callBackFunction)
                execute()
            }
        }
    }

    /**
     * Hands the object that f returns for that module class to chatMessageHandler; it runs after a
     * successful connect and again after the post-login sync.
     */
    fun setupModules(jaxmpp: Jaxmpp?) {
        jaxmpp?.let {
            val module = it.f(o.a.b.a.a0.c.a0.a::class.java)
            this.chatMessageHandler.setListener(module)
        }
    }

    /**
     * 查询历史消息
     */
    fun loadHistory(
        jid: String, endDate: String, buddyId: Int, lastMessageId: Long, pageSize: Int,
        type: String,call: CallBackFunction
    ) {
        // Forwards to queryArchive with 0 and null fixed in the second and fourth arguments; call
        // is never answered when offline.
        connectedSession?.let {
            OfflineHistoryTask(it).queryArchive(
                jid, 0,
                pageSize, null, endDate, buddyId, type, lastMessageId,call)
        }
    }

    /**
     * 发送单聊或群聊消息
     */
    fun sendChatMessage(msgId:Long,id: Int, body: String, type: String,call: CallBackFunction) {
        // Runs on Dispatchers.Default, so the store lookups leave the caller's thread. An unknown
        // type or a missing id sends nothing. connectedSession is read at send time and may be
        // null, and MessageSender receives it as is.
        CoroutineScope(Dispatchers.Default).launch {
            // A body starting with "<file " is sent as a file item, any other as a message.
            val isFile = body.startsWith("<file ")
            val chatType = if (isFile) ChatItemType.file else ChatItemType.message
            when (type) {
                "groupchat" -> {
                    RoomDao.getRoomById(id)?.let {
                        messageSender.sendRoomMessage(
                            msgId,
                            it.jid,
                            body,
                            call,
                            chatType, connectedSession
                        )
                    }
                }

                "chat" -> {
                    UserStore.getProfileById(id)?.let {
                        messageSender.sendOneToOne(
                            msgId,
                            it.jid!!,
                            body,
                            call,
                            chatType, connectedSession
                        )
                    }
                }
            }

        }
    }

    /**
     * 清除聊天信息
     */
    fun clearChatHistory(maxTime: String?) {
        // After the buddy query answers, it walks the buddies updated since maxTime for the owner
        // id. A buddy with is_clean 1 loses the flag and its cleanTime when its last message is
        // later than cleanTime. The reply goes to buddyCallback, and the changed objects are
        // posted in UpdateAppBuddyEvent. The !! throws without a stored profile.
        connectedSession?.let {
            IqRequests.sendBuddyQuery(it, object : DataFormResponseHandler() {
                override fun onResult(id: String?, node: String?, value: String?, data: o.a.b.a.a0.b.f_2?) {
                    val user = UserProfileHolder.getUserProfile()!!
                    val ownerId = user.id.toInt()
                    val cleanBuddies = MessageAppBuddyDao.getUpdatedSince(maxTime ?: "", ownerId)
                    if (ListUtils.isNotEmpty(cleanBuddies)) {
                        for (buddy in cleanBuddies) {
                            if (buddy.is_clean() != 1) {
                                continue
                            }
                            val lastMessageTime = MessageDBManager.getLastMessageTime(buddy.id, buddy.type)
                            if (DateUtil.getTime(lastMessageTime) > DateUtil.parseTime(buddy.cleanTime, DateUtil.defaultPattern)) {
                                buddy.set_clean(0)
                                buddy.setCleanTime("")
                            }
                        }

                    }
                    val baseJSBean = BaseJSBean<Any>()
                    baseJSBean.data = "清除聊天记录成功"
                    buddyCallback?.onCallBack(Gson().toJson(baseJSBean))
                    EventBus.getDefault().post(UpdateAppBuddyEvent(cleanBuddies))
                }

                override fun onError(responseStanza: Stanza?, error: XMPPException.a?) {

                }

                override fun onTimeout() {

                }
            })
        }

    }

    /**
     * 同步用户数据
     */
    fun syncUserData(function: CallBackFunction) {
        connectedSession?.let {
            SyncUserDataTask(it, function).run()
        }
    }


    /**
     * 修改当前用户的状态
     */
    fun updateUserState(
        profile: UserProfile?,
        state: String
    ) {
        // Throws if the profile's jid is null; sendPresence receives whatever connectedSession
        // returns, null included.
        profile?.let { messageSender.sendPresence(it.jid!!, state, connectedSession) }
    }

    fun dismissRoom(roomJid: String, callBackFunction: CallBackFunction) {
        connectedSession?.let {
            DismissRoomTask(it).run {
                dismissRoom(roomJid, callBackFunction)
                start()
            }
        }
    }

    fun exitRoom(roomJid: String, callBackFunction: CallBackFunction) {
        connectedSession?.let {
            ExitRoomTask(it).run {
                exitRoom(roomJid, callBackFunction)
                start()
            }

        }
    }

    /**
     * 主动请求同步
     *
     */
    fun requestSync() {
        connectedSession?.let {
            // Does nothing when offline or when the module lookup returns null.
            it.f(o.a.b.a.a0.c.x.a::class.java)?.Q0()
        }
    }

    /**
     * 创建群聊
     */
    fun createRoom(roomName: String, roomJid: String, callBackFunction: CallBackFunction) {
        connectedSession?.let {
            RoomConfigTask(it).run {
                setRoomName(roomName)
                configureRoom(roomJid, callBackFunction)
            }

        }
    }


    fun disconnect(stopSelf: Boolean) {
        jaxmpp.disconnect()
    }

    /**
     * 友好断开连接
     */
    fun disconnectQuietly() {
        disconnect(false)
    }

    /**
     * 有悬浮窗权限时添加一像素悬浮窗
     */
    fun showOnePixel() {
        // Synchronizing on the service means concurrent calls add at most one view; it also
        // returns when h.a.a.b.a(this) is false.
        synchronized(this) {
            if (onePixel != null) return
            if (!h.a.a.b.a(this)) return
            val pixel = FloatingManager.OnePixel(this)
            onePixel = pixel
            FloatingManager.instance.addView(pixel, pixel.params)
        }
    }

    fun changePassword(pwd: String, callBackFunction: CallBackFunction) {
        connectedSession?.let {
            ChangePasswordTask(
                it,
                it.i().f(),
                pwd, callBackFunction
            ).run()
        }
    }

    /**
     * 注册模块处理
     */
    fun registerModuleListener(jaxmpp: Jaxmpp?, listener: AsyncCallback) {
        // SyncCallback wraps listener so the post-login requests end in listener.a, and the third
        // argument passes whether a connectCallback is waiting.
        jaxmpp?.let {
            IqRequests.sendAllRequests(it, SyncCallback(it, this, listener),connectCallback!=null)
        }
    }

    /**
     * Resets retryCount and registers the push alias from jid.b(), then runs every sync request.
     * When they end, it resends queued chats, requests server time, sets up the modules, syncs
     * history, and starts a ping timer (first tick after 10 000 ms, then every 15 000 ms, with
     * isConnected false).
     */
    override fun onSuccess(session: SessionObject) {
        loggedIn = true
        retryCount = 0
        val jid = ResourceBinderModule.f(session)
        AppLogger.d("登录完成:${jid}")
        PushManager.addAlias(
            jid.b().toString(),
            jaxmpp.jaxmpp,
            "loggedIn回调"
        )
        //登录成功后所有的好友更新完毕回调
        registerModuleListener(jaxmpp.jaxmpp, object :AsyncCallback {
            override fun a(responseStanza: Stanza?) {
                AppLogger.d("更新所有数据完成")
                // With a connectCallback, the login result goes to that callback through
                // SyncCallback and RecentContactsSync. The online events are posted only when
                // no callback was given.
                if(connectCallback == null){
                    EventBus.getDefault().post(SDOnlineEvent(true, "online"))
                    EventBus.getDefault().post(LoginStatusEvent(true))
                }

                val pendingMessages = TimeoutManager.getPendingMessages()

                // Chat messages queued while offline are sent again once the sync is done.
                for ((_, value) in pendingMessages) {
                    // Only entries whose F() equals StanzaType.chat are resent, and nothing is
                    // removed from the map here.
                    if (StanzaType.chat == value.F()) {
                        connectedSession?.let {
                            val chatManager = it.f(o.a.b.a.a0.c.q.e_2::class.java)
                            chatManager?.Q0(value)
                        }

                    }
                }
                val current = jaxmpp.jaxmpp
                if (current != null) {
                    ServerTimeSync.requestServerTime(
                        jaxmpp.jaxmpp!!.f(EntityTimeModule::class.java))
                    setupModules(current)
                    val historyTask = OfflineHistoryTask(current)
                    historyTask.syncHistory(jid.b().toString())
                }
                pingTimer?.cancel()
                pingTimer = Timer()
                pingTimer?.schedule(createPingTask(), 10000, pingPeriod)
            }

            override fun b(responseStanza: Stanza?, error: XMPPException.a?) {

            }

            override fun c() {
            }
        })
    }

    /**
     * This is ignored unless UserProfileHolder reports a login. An auth error clears the profile. Any
     * other error counts toward retryCount, and a reconnect or an "offline" event is raised only
     * when the connector is online or at the fourth error.
     */
    override fun onError(session: SessionObject) {
        if(!UserProfileHolder.isLoggedIn()) return
        loggedIn = false
        if (null != jaxmpp.lastError) {
            val errorReason =
                if (SaslModule.d_2.invalid_authzid == jaxmpp.lastError) "authzid_error" else "password_error"
            UserProfileHolder.clearUserProfile()
            EventBus.getDefault().post(SDOnlineEvent(false, errorReason))
        } else {
            retryCount++
            if (jaxmpp.isOnline() || retryCount >= 4) {
                if (!NetworkState.instance.isConnected) {
                    EventBus.getDefault().post(SDOnlineEvent(false, "offline"))
                } else {
                    val message = Message.obtain()
                    message.obj = "loggedOut"
                    handleMessage(message)
                }


            }

        }
    }

    /**
     * The exception catch keeps one failing tick from escaping run, since an uncaught exception
     * would stop a java.util.Timer.
     */
    fun createPingTask(isConnected: Boolean=false): TimerTask=
        object : TimerTask() {
            override fun run(){
                try {
                    scheduleSync(isConnected)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    /**
     * Every outcome calls callback.a(null) first, so onSuccess's follow-up runs even on error or
     * timeout. With a waiting connectCallback, a profile found by account hands the login to
     * RecentContactsSync, and a missing one reports 406. Without one, the profile gets a new
     * createTime and becomes current, pending room messages are flushed, and each stored room goes
     * to L0, then N0 when absent or h when f() is not_joined.
     */
    inner class SyncCallback(private val session: Jaxmpp, private val service: XMPPService,private val callback:AsyncCallback) :
        DataFormResponseHandler() {
        override fun onResult(id: String?, node: String?, value: String?, data: o.a.b.a.a0.b.f_2?) {
            callback.a(null)
            val jid = ResourceBinderModule.f(session.i())
            val name = jid.b().toString()
            if (null != service.connectCallback) {
                val loginCallback = service.connectCallback
                val profile = UserStore.queryProfileByAccount(name)
                if (profile != null) {
                    AppLogger.d(" 登录：${profile.jid}")
                    RecentContactsSync(session, service.connectCallback, profile).run()
                } else {
                    loginCallback!!.onProfileResult(406, null)
                    service.connectCallback = null
                }
            } else {
                val profile = UserStore.getProfileByAccount(name)
                if (profile != null) {
                    profile.apply {
                        createTime = DateUtil.currentTimeString
                    }
                    UserStore.saveProfile(profile)
                    UserProfileHolder.setUserProfile(profile)
                }
                MucMessageCache.flushPendingMessages()
                val manager = session.f(MucModule::class.java)
                val roomList = RoomDao.getRoomsForUser(session.d(), name)
                for (storedRoom in roomList) {
                    val room = manager.L0(storedRoom.e())
                    if (room == null) {
                        manager.N0(
                            storedRoom.e().e(), storedRoom.e().d(),
                            storedRoom.c()
                        )
                    } else if (Room.a.not_joined == room.f()) {
                        room.h()
                    }
                }
            }
            // Runs after both branches, so presence caches flush and ManualConnectEvent(false) is
            // posted either way.
            PresenceCache.flushPending()
            PresenceBatcher.flush()
            EventBus.getDefault().post(ManualConnectEvent(false))
        }

        override fun onError(responseStanza: Stanza?, error: XMPPException.a?) {
            callback.a(null)
            AppLogger.d("同步信息异常$error")
            // Error reports 400 and timeout reports 408, and both clear the callback so a later
            // login starts fresh.
            service.connectCallback?.onProfileResult(400, null)
            service.connectCallback = null
        }

        override fun onTimeout() {
            callback.a(null)
            AppLogger.d("同步信息超时")
            service.connectCallback?.onProfileResult(408, null)
            service.connectCallback = null
        }

    }

    /**
     * Property initializers run in the constructor, so these handlers already exist when onCreate
     * hands them to the connector.
     */
    private val mucHandler = MucHandler()
    private val chatMessageHandler = ChatMessageHandler()
    private var messageSender = MessageSender()
    private val presenceHandler = PresenceHandler()

    /**
     * onStartCommand matches no branch for this action, so an alarm start only logs and keeps the
     * service running.
     */
    private val keepAliveAction = "com.obrorio.well_message.im.service.XMPPService.KEEP_ALIVE"
    /**
     * 1000*60*3 = 180 000 ms between keep-alive alarms.
     */
    private val keepAliveInterval: Long = 1000 * 60 * 3


    /**
     * On a result it clears UserStore's cache and posts UserProfileChangeEvent; error and timeout
     * are ignored.
     */
    class UserProfileListener: DataFormResponseHandler() {
        override fun onResult(id: String?, node: String?, value: String?, data: o.a.b.a.a0.b.f_2?) {
            UserStore.clearCache()
            EventBus.getDefault().post(UserProfileChangeEvent())
        }

        override fun onError(responseStanza: Stanza?, error: XMPPException.a?) {
        }

        override fun onTimeout() {
        }

    }
    class MessageReadListener(private val maxTime: String?): DataFormResponseHandler() {
        override fun onResult(id: String?, node: String?, value: String?, data: o.a.b.a.a0.b.f_2?) {
            // The !! throws without a stored profile; the counts come from getReadCounts for
            // maxTime and the owner id.
            val map = MessageDBManager.getReadCounts(maxTime, UserProfileHolder.getUserProfile()!!.id.toInt())
            EventBus.getDefault().post(MessageReadEvent(map))
        }

        override fun onError(responseStanza: Stanza?, error: XMPPException.a?) {
        }

        override fun onTimeout() {
        }

    }
    /**
     * Passes the user's room from RoomDao through L0, N0 or h as SyncCallback does. Then an
     * is_code value of "1" under "body" posts AqgkStatusEvent; any other value flushes pending
     * room messages and posts SDMessageReceivedEvent for the local room id.
     */
    inner class MucAdminListener(private val session: Jaxmpp, private val bareJid: BareJID,private val event: MucAdminEvent) :
        DataFormResponseHandler() {
        override fun onResult(id: String?, node: String?, value: String?, data: o.a.b.a.a0.b.f_2?) {
            val roomsManager = session.f(MucModule::class.java)
            val userJid = session.i().f().toString()
            RoomDao.getRoomForUser(session.d(), userJid, bareJid.toString())?.also {
                val room = roomsManager.L0(it.e())
                if (room == null) {
                    roomsManager.N0(it.e().e(), it.e().d(), it.c())
                } else if ( Room.a.not_joined== room.f()) {
                    room.h()
                }
            }
            val isCode = event.msg.c("body").a("is_code")
            if ("1" == isCode) {
                AppLogger.d("安全管控的群创建了")
                EventBus.getDefault().post(AqgkStatusEvent())
            }else{
                //清空群推送的消息
                AppLogger.d("普通的消息")
                MucMessageCache.flushPendingMessages()
                RoomDao.getRoomByJid(bareJid.toString())?.let {
                    EventBus.getDefault().post(SDMessageReceivedEvent(it.id,"groupchat"))
                }
            }
        }

        override fun onError(responseStanza: Stanza?, error: XMPPException.a?) {
        }

        override fun onTimeout() {
        }

    }

    /**
     * 处理群创建事件
     */
    @Subscribe
    fun onMucAdminEvent(event: MucAdminEvent){
        // These handlers use EventBus's default POSTING mode, so each runs on whichever thread
        // posted its event.
        handleMucAdmin(event)
    }

    /**
     * 清除聊天记录
     */
    @Subscribe
    fun onAppBuddyChangeEvent(event: AppBuddyChangeEvent){
        clearChatHistory(event.maxTime)
    }

    /**
     * 刷新用户资料
     */
    @Subscribe
    fun onUserAdminEvent(event: UserAdminEvent){
        connectedSession?.let {
            IqRequests.sendSyncQuery(it,UserProfileListener())
        }
    }

    /**
     * 处理网络状态变化
     */
    @Subscribe
    fun onNetStateChangeEvent(event: NetStateChangeEvent){
        // Losing the network posts not_network and sets the lastUpdateTime mark five minutes back;
        // regaining it goes through handleMessage, whose delay and throttle decide whether to
        // reconnect.
        if (!event.isConnected) {
            EventBus.getDefault().post(SDOnlineEvent(false, "not_network"))
            val now = ServerTimeSync.estimateServerTime()?:DateUtil.now
            val profile = UserProfileHolder.getUserProfile()
            Hawk.put("lastUpdateTime${profile?.jid}",now-5*60*1000)
        }else {
            val message = Message.obtain()
            message.obj = "onNetStateChangeEvent"
            handleMessage(message)
        }
    }
    /**
     * 处理已读统计消息
     */
    @Subscribe
    fun onReadAdminEvent(event: ReadAdminEvent) {
        handleReadAdmin(event.maxTime)
    }

    /**
     * 处理app处于前台
     */
    @Subscribe
    fun onRunForegroundEvent(event: RunForegroundEvent) {
        // Replaces any timer with one that pings at once and every 15 s with isConnected true,
        // which also cancels the background disconnect timer.
        pingTimer?.cancel()
        pingTimer = Timer()
        pingTimer?.schedule(createPingTask(true), 0, pingPeriod)
        // Makes sure a wakeLock object exists when connected, and releases it if held.
        if (connectedSession != null || wakeLock?.isHeld == true) {
            if (wakeLock == null || !wakeLock!!.isHeld){
                val powerManager: PowerManager = getSystemService(POWER_SERVICE) as PowerManager
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XMPPService:jaxmmp")
            }
            if (wakeLock!!.isHeld){
                wakeLock?.release()
            }
        }
        NotificationHelper.instance.stopForegroundNotice(this)
        if (pendingEvent != null){
            EventBus.getDefault().post(pendingEvent)
            pendingEvent = null
        }
        // When the network is up but the connector is not connected, it starts the reconnect path
        // and posts ManualConnectEvent(true); otherwise it posts ManualConnectEvent(false).
        if (NetworkState.instance.isConnected) {
            if ( Connector.g_3.connected != getConnectorState()) {
                val message = Message.obtain()
                message.obj = "onRunForegroundEvent"
                handleMessage(message)
                EventBus.getDefault().post(ManualConnectEvent(true))
            }else{
                EventBus.getDefault().post(ManualConnectEvent(false))
            }
        }
    }


    /**
     * 处理app处于后台
     */
    @Subscribe
    fun onRunBackgroundEvent(event: RunBackgroundEvent){
        // Stops the ping timer. While connected it acquires the existing wake lock, starts the
        // foreground notice, sets the lastUpdateTime mark five minutes back, and arms a one-shot
        // disconnect after 15 minutes. A foreground event in that window cancels it.
        pingTimer?.cancel()
        if (connectedSession != null) {
            wakeLock?.acquire()
            NotificationHelper.instance.startForegroundNotice(this, 7)
            val now = ServerTimeSync.estimateServerTime()?:DateUtil.now
            val profile = UserProfileHolder.getUserProfile()
            Hawk.put("lastUpdateTime${profile?.jid}",now-5*60*1000)
            pingTimer = Timer()
            pingTimer?.schedule(object : TimerTask() {
                override fun run() {
                    disconnectQuietly()
                }

            }, 900*1000L)
        }
    }
}
