/*
 * Hosts an X5 web page whose URL comes from the launching intent and is loaded only after the
 * bound XMPPService has been checked or connected. onCreate reads the extras, creates the
 * JSActionHandler, binds the service and registers the JS handlers. onServiceConnected then either
 * loads the page at once or first connects with the stored user profile and loads it in the
 * callback. EventBus events either close the page or return an extended invited-member list to the
 * caller through setResult. onDestroy undoes the EventBus registration, the service binding and
 * the handler's own EventBus subscription.
 */
package com.obrorio.well_message.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.obrorio.well_message.R
import com.obrorio.well_message.base.BaseActivity
import com.obrorio.well_message.bean.UserProfile
import com.obrorio.well_message.im.service.XMPPService
import com.obrorio.well_message.utils.JSActionHandler
import com.obrorio.well_message.widget.X5

import app.im.task.UserProfileCallback
import app.util.AppLogger
import app.util.UpdateTask
import app.util.UserProfileHolder

import io.rong.callkit.util.CallKitUtils
import io.rong.calllib.RongCallClient
import io.rong.calllib.RongCallCommon

import o.a.b.a.g_2

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CommonWebActivity : BaseActivity() {
    /**
     * Set only in onServiceConnected, so it stays null until the binding completes.
     */
    private var xmppService: XMPPService? = null
    /**
     * Full page URL built by readIntentExtras. It is set to null right after it is handed to the
     * web view.
     */
    private var loadUrl: String? = null
    /**
     * Compared in onAddMemberEvent against the id of the active RongCall session.
     */
    private var callId: String? = null
    /**
     * Members passed in by the caller; onAddMemberEvent appends new members before returning the
     * list as "invited".
     */
    private var invitedMembers: ArrayList<String>? = null

    /**
     * Created in onCreate before bindService, because onServiceConnected calls attachService on
     * it.
     */
    lateinit var mJSActionHandler: JSActionHandler

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder?) {
            AppLogger.log("XMPPService 服务连接")
            // Assumes the binder is an XMPPService.LocalBinder; any other binder type throws
            // ClassCastException here.
            xmppService = (binder as XMPPService.LocalBinder).getService()
            mJSActionHandler.attachService(xmppService!!)

            // 服务连接后检查连接状态
            val connState = xmppService!!.getConnectorState()

            // Any non-null state other than g_2.g_3.disconnected loads the page with no new
            // connect call. A null state takes the connect path.
            if (connState != null && connState != g_2.g_3.disconnected) {
                // 如果已经连接或正在连接中，直接加载页面
                AppLogger.log("XMPPService 服务状态..." + connState)
                AppLogger.log(loadUrl.toString())

                // 使用 loadUrl 加载页面
                findViewById<X5>(R.id.webView).loadUrl(loadUrl)
                loadUrl = null
            } else {
                // 获取当前用户信息并尝试连接
                val userProfile = UserProfileHolder.getUserProfile()
                if (userProfile != null) {
                    AppLogger.log("XMPPService 开始连接服务器...")
                    // jid and password are unwrapped with !!, so a profile missing either one
                    // throws before connect is called.
                    this@CommonWebActivity.xmppService?.connect(
                        userProfile.jid!!,
                        userProfile.password!!,
                        object : UserProfileCallback {
                            // result and profile are ignored, so the page loads whatever the
                            // outcome. The load goes through runOnUiThread because view calls
                            // belong on the UI thread.
                            override fun onProfileResult(result: Int, profile: UserProfile?) {
                                // 连接完成后（无论成功或失败）都加载页面
                                runOnUiThread(Runnable {
                                    AppLogger.log(loadUrl.toString())
                                    findViewById<X5>(R.id.webView).loadUrl(loadUrl)
                                    loadUrl = null
                                })
                            }
                        })
                } else {
                    // 没有用户信息，但也要加载页面
                    AppLogger.log("XMPPService 服务状态..." + connState)
                    AppLogger.log(loadUrl.toString())
                    findViewById<X5>(R.id.webView).loadUrl(loadUrl)
                    loadUrl = null
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            AppLogger.log("XMPPService 服务断开")
        }
    }

    /**
     * A null intent leaves callId, invitedMembers and loadUrl as they were.
     */
    fun readIntentExtras(intent: Intent?) {
        if (intent != null) {
            callId = intent.getStringExtra("callId")
            invitedMembers = intent.getStringArrayListExtra("invitedMembers")
            // The loadUrl extra is a path appended to UpdateTask.getDistIndexUrl(). It is read before
            // binding so the URL is set by the time onServiceConnected runs.
            loadUrl = UpdateTask.getDistIndexUrl() + intent.getStringExtra("loadUrl")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        EventBus.getDefault().register(this)

        try {
            setContentView(R.layout.activity_webview)
        } catch (ignored: Exception) {
        }

        readIntentExtras(intent)

        mJSActionHandler = JSActionHandler(this)

        // 绑定服务
        bindService(Intent(applicationContext, XMPPService::class.java), serviceConnection, BIND_AUTO_CREATE)

        // 注册 WebView
        mJSActionHandler.registerHandlers(findViewById<X5>(R.id.webView))

        // 监听页面状态
        findViewById<X5>(R.id.webView).setPageFinishCallBack(object : X5.PageFinishCallBack {
            // load_view is hidden 300 ms after the page reports it has finished.
            override fun onPageFinished() {
                // WebView 加载
                findViewById<ConstraintLayout>(R.id.load_view).postDelayed(
                    Runnable { findViewById<ConstraintLayout>(R.id.load_view).visibility = View.GONE }, 300
                )
            }
        })
    }

    /**
     * EventBus delivers any posted ArrayList<String> here on the main thread. If a call session
     * with a different non-null id is active, an audio or video failure toast is shown and the
     * page stays open. Otherwise the list is appended and returned with RESULT_OK, remote_hangup
     * false and null observers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddMemberEvent(event: ArrayList<String>) {
        val session = RongCallClient.getInstance().getCallSession()
        // A session whose id is null or equal to callId passes this check, as does no session at
        // all.
        if (session != null && session.getCallId() != null && session.getCallId() != callId) {
            val tips: String
            if (session.getMediaType() === RongCallCommon.CallMediaType.AUDIO) {
                tips = getString(R.string.rc_voip_call_audio_start_fail)
            } else {
                tips = getString(R.string.rc_voip_call_video_start_fail)
            }
            Toast.makeText(this, tips, Toast.LENGTH_SHORT).show()
            return
        }

        // 隐藏键盘
        CallKitUtils.closeKeyBoard(this, null)
        val intent = Intent()
        // When the caller sent no invitedMembers, nothing is appended and "invited" is returned as
        // null.
        invitedMembers?.addAll(event)
        intent.putExtra("remote_hangup", false)
        intent.putStringArrayListExtra("invited", invitedMembers)
        intent.putStringArrayListExtra("observers", null)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * With web history, back goes to the page through sendHardwareBack instead of navigating the
     * WebView directly; with none, the activity finishes.
     */
    override fun onBackPressed() {
        AppLogger.log("页面关闭   ：" + findViewById<X5>(R.id.webView).canGoBack())
        if (findViewById<X5>(R.id.webView).canGoBack()) {
            mJSActionHandler.sendHardwareBack()
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        unbindService(serviceConnection)
        mJSActionHandler.unregisterEventBus()
    }

    /**
     * Both String subscribers receive every String posted on EventBus, so each one filters for its
     * own value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloseNativePageEvent(event: String) {
        if (event == "close-native-page") {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallDisconnectedEvent(event: String) {
        if (event == "onCallDisconnected") {
            finish()
        }
    }
}
