/*
 * Hosts the app's web page in an X5 view and ties it to a bound XMPPService. onCreate binds the
 * service, and when the binding arrives the connector state decides whether to connect with the
 * stored profile first or load the page straight away. A chat URL built from the launch extras is
 * held in pendingUrl until that first load, while later launches through onNewIntent load their
 * URL directly. Share intents become DataShareEvent posts: on first launch they wait in the
 * companion's pendingShare until the page finishes, and a repeat share is posted at once or after
 * a short delay. Picker and recorder results come back through onActivityResult and are handed to
 * FileHandler.
 */
package com.obrorio.well_message.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.LinearLayout
import app.im.task.UserProfileCallback
import app.util.AppContext
import app.util.AppLogger
import app.util.AppUtils
import app.util.FileHandler
import app.util.ListUtils
import app.util.NotificationHelper
import app.util.UpdateTask
import app.util.UriFileResolver
import app.util.UserProfileHolder
import com.luck.picture.lib.PictureSelector
import com.obrorio.well_message.R
import com.obrorio.well_message.base.BaseActivity
import com.obrorio.well_message.bean.FileBean
import com.obrorio.well_message.bean.HomeTabBean
import com.obrorio.well_message.bean.HomeTabEnum
import com.obrorio.well_message.bean.UserProfile
import com.obrorio.well_message.event.DataShareEvent
import com.obrorio.well_message.event.EventMessage
import com.obrorio.well_message.event.NightModeEvent
import com.obrorio.well_message.event.SDOnlineEvent
import com.obrorio.well_message.im.service.XMPPService
import com.obrorio.well_message.utils.JSActionHandler
import com.obrorio.well_message.widget.X5
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import o.a.b.a.g_2
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.nio.channels.OverlappingFileLockException

class MainActivity : BaseActivity() {

    // XMPP 服务
    private var xmppService: XMPPService? = null

    // 页面待加载的链接
    private var pendingUrl: String? = null

    // 桥梁
    lateinit var mJSActionHandler: JSActionHandler

    // 页面视图
    private val webView: X5 get() = findViewById(R.id.webView)
    /**
     * Both views are looked up again on every access rather than cached, so they only work after
     * setContentView has run in onCreate.
     */
    private val load_view: View get() = findViewById(R.id.load_view)

    // 服务连接者
    private val serviceConnection: ServiceConnection = XMPPServiceConnection()

    /**
     * 服务连接者
     */
    private inner class XMPPServiceConnection : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            // ✅ 设置 XMPPService 服务
            AppLogger.d("XMPPService 服务连接")
            // The cast requires the binder to be XMPPService.LocalBinder. Attaching to
            // mJSActionHandler here works because onCreate creates the handler before it calls
            // bindService.
            xmppService = (iBinder as XMPPService.LocalBinder).getService()
            // 桥梁绑定服务
            mJSActionHandler.attachService(xmppService!!)
            val connectorState =
                xmppService!!.getConnectorState()
            // Any non-null state other than disconnected, including connecting, counts as already
            // set up, so the page loads at once without calling connect again.
            if (connectorState != null && g_2.g_3.disconnected != connectorState) {
                // XMPP 服务已连接
                AppLogger.d("XMPPService 服务状态...$connectorState")
                // 正在加载
                if (g_2.g_3.connecting == connectorState) {
                    // The progress layout is shown only while connecting; onSDOnlineEvent hides it
                    // again once the service reports online.
                    val progressLayout = findViewById<LinearLayout>(R.id.progressLayout)
                    progressLayout.visibility = View.VISIBLE
                }
                AppLogger.d(pendingUrl.toString())
                // The chat URL from the launch intent wins over the index URL. Clearing it
                // afterwards means a later run of this callback falls back to the index URL.
                webView.loadUrl(if (pendingUrl == null) UpdateTask.getDistIndexUrl() else pendingUrl)
                pendingUrl = null
                updateProfile(UserProfileHolder.instance.userProfile)
            } else {
                // 获取登录账户
                val userProfile = UserProfileHolder.instance.userProfile
                // With a stored profile but no live connection, the page load waits until connect
                // reports back through UserProfileCallback.
                if (userProfile != null) {
                    // ✅ 连接服务器
                    AppLogger.d("XMPPService 开始连接服务器...")
                    xmppService?.let {
                        // jid and password are force-unwrapped, so a profile that lacks either one
                        // throws here.
                        it.connect(userProfile.jid!!, userProfile.password!!,
                            object : UserProfileCallback {
                                override fun onProfileResult(code: Int, userProfile: UserProfile?) {
                                    // The work is moved to the UI thread because WebView calls
                                    // must be made there. The code parameter is not examined, so
                                    // the page loads for any result.
                                    runOnUiThread {
                                        AppLogger.d(pendingUrl.toString())
                                        webView.loadUrl(
                                            if (pendingUrl == null) UpdateTask.getDistIndexUrl() else pendingUrl
                                        )
                                        pendingUrl = null
                                        updateProfile(userProfile)
                                    }
                                }
                            }
                        )
                    }
                } else {
                    // With no stored profile, the page is loaded the same way as in the connected
                    // case, without a connect call.
                    AppLogger.d("XMPPService 服务状态...$connectorState")
                    // 正在加载
                    if (g_2.g_3.connecting == connectorState) {
                        val progressLayout = findViewById<LinearLayout>(R.id.progressLayout)
                        progressLayout.visibility = View.VISIBLE
                    }
                    AppLogger.d(pendingUrl.toString())
                    webView.loadUrl(if (pendingUrl == null) UpdateTask.getDistIndexUrl() else pendingUrl)
                    pendingUrl = null
                    updateProfile(UserProfileHolder.instance.userProfile)
                }
            }
            //提升service进程优先级为前台进程
            xmppService?.showOnePixel()
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            // Only logged. xmppService keeps its old reference, and the handler stays attached to
            // it.
            AppLogger.d("XMPPService 服务断开")
        }
    }

    /**
     * 处理返回事件
     */
    override fun onBackPressed() {
        AppLogger.d("页面关闭   ：" + webView.canGoBack())
        // While the page has history, the back decision is left to the web side through
        // sendHardwareBack instead of calling goBack. Otherwise the task moves to the background
        // instead of finishing, so the binding and the page stay alive.
        if (webView.canGoBack()) {
            // 监听返回事件
            mJSActionHandler.sendHardwareBack()
        } else {
            moveTaskToBack(false)
        }
    }

    /**
     * 暗黑模式
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the night bits of uiMode are compared. UI_MODE_NIGHT_UNDEFINED matches neither
        // branch and posts nothing.
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> {
                // 夜间模式
                EventBus.getDefault().post(NightModeEvent(NightModeEvent.NIGHT))
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                // 白天模式
                EventBus.getDefault().post(NightModeEvent(NightModeEvent.DAY))
            }
        }
    }

    /**
     * 界面创建
     */
    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 注册
        EventBus.getDefault().register(this)
        // 解析Intent参数
        val launchUrl = buildChatUrl(intent)
        // Set before the service binds, so onServiceConnected loads this chat instead of the index
        // page.
        if (launchUrl != null) pendingUrl = launchUrl
        // 加载布局
        try {
            // An OverlappingFileLockException while inflating the X5 layout is logged and
            // swallowed, so creation carries on.
            setContentView(R.layout.fragment_main)
        } catch (e: OverlappingFileLockException) {
            AppLogger.d("x5浏览器加载异常，忽略")
        }
        // Created before bindService so onServiceConnected can attach the service to it, and after
        // setContentView because registerHandlers needs the webView.
        mJSActionHandler = JSActionHandler(this@MainActivity)
        val bindIntent = Intent(applicationContext, XMPPService::class.java)
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE)
        mJSActionHandler.registerHandlers(webView)
        // 检查更新
        UpdateTask().checkUpdate(this@MainActivity)
        //处理分享的图片、文件、链接
        newIntent = false
        // newIntent is reset to false just before this call, so a share in the launch intent is
        // treated as a first share and deferred to pendingShare.
        handleShareIntent(intent)

        // 监听页面初始化完事件
        webView.setPageFinishCallBack(object : X5.PageFinishCallBack {
            override fun onPageFinished() {
                // Runs when the page finishes loading. It hides the loading cover and posts any
                // share deferred from the first launch, then clears it so a later page finish does
                // not post it again.
                load_view.visibility = View.GONE
                pendingShare?.let { EventBus.getDefault().post(it) }
                pendingShare = null
            }
        })
    }

    /**
     * 开始时行为
     */
    override fun onStart() {
        super.onStart()
        //回到前台，把进程提升为前台进程
        xmppService?.showOnePixel()
        // 保活
        val appUtils = AppUtils.instance
        val application: Application = AppContext.instance.application
        val clsName = XMPPService::class.java.simpleName
        // If no running service named XMPPService is found, the app is restarted through the
        // launch activity instead of being rebound here.
        if (!appUtils.isServiceRunning(application, clsName))
            appUtils.restartToLaunchActivity(this@MainActivity)
    }

    /**
     * Intent 发生变化了
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A url extra is kept only if it starts with the index URL. A buddyId extra then overrides
        // it with a chat redirect. For example, buddyId "u1" with type "chat" gives the index URL
        // followed by #/redirect?from=main/message&to=chat/u1/chat.
        var launchUrl = intent?.getStringExtra("url")?.takeIf { isAppUrl(it) }
        launchUrl = buildChatUrl(intent) ?: launchUrl
        // Marks the share handling below as a repeat share, which posts right away or after a
        // delay instead of waiting for a page finish.
        newIntent = true
        AppLogger.d("onNewIntent::$launchUrl")
        if (launchUrl != null) {
            NotificationHelper.instance.clearNotifications(this@MainActivity)
            findViewById<X5>(R.id.webView).loadUrl(launchUrl)
        } else {
            // With no URL to open, a HomeTabBean for the message tab is posted instead.
            EventBus.getDefault().post(
                HomeTabBean(HomeTabEnum.MESSAGE.type)
            )
        }
        //处理分享的图片、文件、链接
        handleShareIntent(intent)
    }

    /**
     * 界面炸毁
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // 停止桥梁
        mJSActionHandler.unregisterEventBus()
        // This pairs with the bindService call in onCreate, just as the EventBus unregister above
        // pairs with the register call there.
        unbindService(serviceConnection)
    }

    /**
     * 关闭提示
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSDOnlineEvent(event: SDOnlineEvent) {
        // Only an online event acts; offline events leave the progress layout as it is.
        if (event.isOnline) {
            findViewById<LinearLayout>(R.id.progressLayout).visibility = View.GONE
            updateProfile(UserProfileHolder.instance.userProfile)
        }
    }

    /**
     * 事件接受
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessageEvent(event: EventMessage) {
        // Hides the loading cover when the page asks for an access token. recycle is called on
        // every event received, whether or not it matched.
        if (event.what == "require-access-token") {
            load_view.visibility = View.GONE
        }
        event.recycle()
    }

    /**
     * 处理外部启动聊天链接
     */
    private fun buildChatUrl(intent: Intent?): String? {
        // Returns null unless a buddyId extra is present. A missing type extra ends up in the URL
        // as the text null, for example chat/u1/null.
        val buddyId = intent?.getStringExtra("buddyId")
        val chatType = intent?.getStringExtra("type")
        return if (buddyId != null) {
            UpdateTask.getDistIndexUrl() + "#/redirect?from=main/message&to=chat/$buddyId/$chatType"
        } else {
            null
        }
    }

    private fun updateProfile(userProfile: UserProfile?) {
    }

    private fun isAppUrl(url: String): Boolean {
        // Returns false when the index URL is null or empty, so no url extra is accepted in that
        // case. Otherwise it is a plain prefix check.
        val base: String? = UpdateTask.getDistIndexUrl()
        return !base.isNullOrEmpty() && url.startsWith(base)
    }

    /**
     * 启动器
     */
    companion object Launcher {
        /**
         * These companion fields are shared by all MainActivity instances. They carry share state
         * between handleShareIntent, ShareRunnable and the page-finish callback.
         */
        var sharePending: Boolean = false
        var sharedFiles: ArrayList<FileBean>? = null
        var newIntent: Boolean = false
        var pendingShare: DataShareEvent? = null

        /**
         * FLAG_ACTIVITY_NEW_TASK allows calls from a non-activity context. type is put only when
         * buddyId is present, which matches buildChatUrl, where type is unused without a buddyId.
         */
        fun openChat(context: Context, buddyId: String? = null, type: String? = null) {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (buddyId != null) {
                intent.putExtra("buddyId", buddyId)
                intent.putExtra("type", type)
            }
            context.startActivity(intent)
        }
    }

    /***********************************处理图片、文件、链接分享**********************************************/
    object ShareRunnable : Runnable {
        /**
         * sharedFiles is read when the runnable runs, so a newer share handled before the delay
         * expires replaces the files that get posted.
         */
        override fun run() {
            EventBus.getDefault().post(DataShareEvent(sharedFiles))
        }
    }

    // 处理分享的图片、文件、链接
    fun handleShareIntent(intent: Intent?) {
        // Text shares become a link event. Single and multiple stream shares collect URIs, which
        // are resolved to file paths and wrapped in FileBean lists. Any other action returns
        // without touching the share state.
        intent?.run {
            val uriSet: ArrayList<Uri> = ArrayList()
            when (action) {
                Intent.ACTION_SEND -> {
                    // Requires a MIME type on ACTION_SEND, because type is force-unwrapped.
                    if (type!!.startsWith("text/")) {
                        val link = getStringExtra(Intent.EXTRA_TEXT)
                        // A repeat text share is posted at once and returns; on first launch it is
                        // deferred until the page finishes.
                        if (newIntent) {
                            // 发送广播
                            val dataShareEvent = DataShareEvent(null)
                            dataShareEvent.setLink(link)
                            EventBus.getDefault().post(dataShareEvent)
                            return
                        }
                        // 首次启动时等页面加载完再发送
                        pendingShare = DataShareEvent(null).apply { setLink(link) }
                    } else { // 是文件
                        val uri = getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                        AppLogger.d("uri:$uri")
                        uri?.run {
                            uriSet.add(uri)
                        }
                    }
                }
                Intent.ACTION_SEND_MULTIPLE -> {
                    val uris = getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                    AppLogger.d("uris:$uris")
                    if (uris != null)
                        uriSet.addAll(uris)
                }
                else -> return
            }
            // URIs that cannot be resolved to a file are skipped, so filePaths can be shorter than
            // uriSet.
            val filePaths: ArrayList<String> = ArrayList()
            for (uri in uriSet) {
                val file = UriFileResolver.instance.resolveFile(this@MainActivity, uri)
                AppLogger.d("解析URI：" + if (file == null) null else file.absolutePath)
                if (file != null)
                    filePaths.add(file.absolutePath)
            }
            // 生成所有附件
            sharedFiles = FileHandler.buildFileBeans(filePaths)
            // 二次分享时延时发送分享事件
            if (newIntent) {
                // A repeat share is posted through ShareRunnable 200 ms later on the WebView's
                // handler, even when no file was resolved.
                sharePending = true
                findViewById<X5>(R.id.webView).postDelayed(ShareRunnable, 200)
            }
            // 首次启动时等页面加载完再发送
            if (!newIntent && uriSet.isNotEmpty()) pendingShare = DataShareEvent(sharedFiles)
        }
    }
    /***********************************处理图片、文件、链接分享**********************************************/

    /**
     * 处理选择文件、图片、视频的结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Request code 66 is the page's own file chooser, and its cancellation is reported back to
        // the WebView. Every other cancelled request is ignored.
        if (Activity.RESULT_OK != resultCode) {
            // 网页选择文件被取消
            if (66 == requestCode)
                webView.onFileChooserCancel()
            return
        }
        // 头像处理之後就不走默认的附件处理，进入裁剪流程
        val isAvatar = FileHandler.usage == FileBean.USAGE_AVATAR
        // isAvatar is read from FileHandler.usage before the branches. Only the video branch uses
        // it, sending the recording to CropActivity instead of FileHandler.
        if (requestCode == 66) {
            // 选择文件
            if (intent == null)
                return
            webView.onFileChooserResult(intent)
        } else if (requestCode == FileHandler.requestPicture) {
            // 选择图片
            val selectList =
                PictureSelector.obtainMultipleResult(intent)
            if (ListUtils.instance.isNotEmpty(selectList)) {
                val filePaths: MutableList<String> = ArrayList()
                for (media in selectList) {
                    // The compressed path is used when present, and the original path when
                    // compressPath is null.
                    var path = media.compressPath
                    if (path == null)
                        path = media.path
                    filePaths.add(path)
                }
                FileHandler.handleFiles(filePaths, false)
            }
        } else if (requestCode == FileHandler.requestFile) {
            // 选择文件
            if (intent == null) return
            val filePaths = ArrayList<String>()
            val selectUri = intent.data
            // A single selection arrives as data. Only when data is null are the clipData items
            // read. URIs that cannot be resolved are dropped, and an empty list is still passed to
            // handleFiles.
            selectUri?.let {
                val extractFile = UriFileResolver.instance.resolveFile(this@MainActivity, selectUri)
                if (extractFile != null)
                    filePaths.add(extractFile.absolutePath)
            } ?: run {
                // 多选
                val clipData = intent.clipData
                if (clipData != null) {
                    for (i in 0 until clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        val file = UriFileResolver.instance.resolveFile(this@MainActivity, item.uri)
                        if (file != null)
                            filePaths.add(file.absolutePath)
                    }
                }
            }
            FileHandler.handleFiles(filePaths, false)
        } else if (requestCode == FileHandler.requestVideo) {
            // 录制短视频
            val fileBean = FileBean()
            // The intent and the save_path extra are force-unwrapped. The bean is handled only
            // when the recorded file exists, and otherwise nothing happens.
            fileBean.path = intent!!.getStringExtra("save_path")!!
            fileBean.thumb_path = intent.getStringExtra("save_thumbs_path")
            val file = File(fileBean.path!!)
            if (file.exists()) {
                fileBean.size = file.length()
                fileBean.name = file.name
                if (isAvatar)
                    CropActivity.start(this@MainActivity, fileBean)
                else
                    FileHandler.handleFile(fileBean)
            }
        }  else if (requestCode == FileHandler.requestOther) {
            // 选择 其他 类型
            val item = intent!!.getSerializableExtra(CropActivity.EXTRA_INFO)
            // The extra is cast to FileBean, so whenever it is present it must hold a FileBean.
            if (item != null)
                FileHandler.handleFile(item as FileBean)
        }
    }
}
