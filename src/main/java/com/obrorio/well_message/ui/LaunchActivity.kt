/*
 * Runs each app start. It marks older messages, initializes the agreed SDKs once, checks the app
 * signature, deletes a leftover update APK and requests phone-state permission, plus Bluetooth
 * permissions on Android 12 and later. When the permission request emits, connectAndOpenMain
 * starts XMPPService. With a stored profile it asks the service to connect and leaves opening
 * MainActivity to onSDOnlineEvent. Without one it opens MainActivity after 100 ms. The back key is
 * ignored.
 */
package com.obrorio.well_message.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import com.luck.picture.lib.permissions.RxPermissions
import com.obrorio.well_message.APP
import com.obrorio.well_message.base.BaseActivity
import com.obrorio.well_message.event.SDOnlineEvent
import com.obrorio.well_message.im.service.XMPPService

import app.database.SetMessageStatusCoroutine
import app.presence.StatusBarUtil
import app.util.ActivityStack
import app.util.AppContext
import app.util.AppLogger
import app.util.AppUtils
import app.util.NotificationHelper
import app.util.UserProfileHolder

import com.orhanobut.hawk.Hawk

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LaunchActivity : BaseActivity() {
    /**
     * Set to null in onDestroy so that later handler?. calls post nothing. Runnables already
     * posted still run, which is why the 100 ms one checks isDestroyed.
     */
    private var handler: Handler? = Handler(Looper.getMainLooper())

    fun connectAndOpenMain() {
        NotificationHelper.clearNotifications(this)
        UserProfileHolder.getUserProfile()
        val user = UserProfileHolder.getUserProfile()
        if (user != null) {
            val intent = Intent(applicationContext, XMPPService::class.java)
            // The action and the user_name and user_pwd extras ask the service to log in. !!
            // throws when jid or password is null.
            intent.setAction("connect_action")
            intent.putExtra("user_name", user.jid!!)
            intent.putExtra("user_pwd", user.password!!)
            startService(intent)
        } else {
            startService(Intent(applicationContext, XMPPService::class.java))
            handler?.postDelayed(Runnable {
                if (isDestroyed) return@Runnable
                MainActivity.openChat(this@LaunchActivity)
                finish()
            }, 100)
        }
    }

    fun initPlatform() {
        // Runs on every launch and marks messages sent before AppUtils.getFormattedStartTime() as old (read_count -1).
        SetMessageStatusCoroutine(AppUtils.getFormattedStartTime()).execute()
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initPlatform()
        if (AppContext.getApplication() is APP) {
            // A missing key reads as null, and true != null, so first launches count as not
            // agreed. After the key is stored, initAgreedSdks is skipped. The check runs only when
            // the application is an APP.
            if (true != Hawk.get<Boolean>("is_agree")) {
                (AppContext.getApplication() as APP).initAgreedSdks()
                Hawk.put("is_agree", true)
            }
        }
        // Registered before the early returns below, so the unregister in onDestroy always has a
        // matching registration.
        EventBus.getDefault().register(this)
        StatusBarUtil.setTransparentStatusBar(this)
        StatusBarUtil.setStatusBarDark(this)

        // When the intent only brought an existing task forward, the activity finishes instead of
        // running startup again.
        if ((getIntent().getFlags() and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish()
            return
        }

        // 校验应用签名是否被篡改
        if (!AppUtils.isSignatureValid()) {
            Toast.makeText(this, "应用签名被篡改,请联系开发商", Toast.LENGTH_SHORT).show()
            // The exit is deferred 300 ms on the handler. The return skips permission requests and
            // connection.
            handler?.postDelayed(Runnable {
                ActivityStack.exitApp(applicationContext)
            }, 300)
            return
        }

        // 清理升级
        val path: String? = Hawk.get<String>("update_apk_path")
        // The key is removed only after a successful delete; if the file is missing, the key stays
        // and is checked again on the next launch.
        if (path != null) {
            val file = File(path)
            if (file.exists()) {
                if (file.delete()) {
                    Hawk.delete("update_apk_path")
                }
            }
        }

        // These Bluetooth permissions exist from API 31 (S). Below that the array is empty and the
        // spread adds nothing.
        val otherPermission: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_ADVERTISE"
        ) else arrayOf()
        val permissions = RxPermissions(this)
        // Only the emission callback is given and its value is ignored, so connectAndOpenMain runs
        // whether or not the permissions were granted.
        permissions.request(Manifest.permission.READ_PHONE_STATE, *otherPermission).subscribe({
            // 连接并跳转
            connectAndOpenMain()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        handler = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSDOnlineEvent(event: SDOnlineEvent) {
        AppLogger.info("LaunchActivity===SDOnlineEvent" + event.toString())
        MainActivity.openChat(this)
        finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Refreshes the navigation bar each time the window regains focus.
            StatusBarUtil.updateNavigationBar(StatusBarUtil.hasNavigationBar(this))
        }
    }

    override fun onBackPressed() {
        // 启动页不响应返回键
    }
}
