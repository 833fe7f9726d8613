/*
 * Application entry point that sets up app-wide services, but only in the app's main process.
 * onCreate hands itself to AppContext, then runs initSdks, then runs initAgreedSdks only when the
 * Hawk flag is_agree is true. initSdks must come first because it calls Hawk.init. initSdks also
 * connects Rong IM to a user-info provider backed by UserStore, opens the database, records the
 * device id, and counts started activities to post foreground and background events. Crashes are
 * routed through a Cockroach handler.
 */
package com.obrorio.well_message

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import app.database.DatabaseManager
import app.database.UserStore
import app.presence.PresenceBatcher
import app.util.ActivityStack
import app.util.AppConfig
import app.util.AppContext
import app.util.AppLogger
import app.util.AppUtils
import app.util.ChannelHelper

import app.util.MediaPaths
import app.util.NetworkState
import app.util.NotificationHelper
import app.util.PushManager
import app.util.UserProfileHolder
import app.util.X5Initializer
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import com.pgyersdk.crash.PgyCrashManager
import com.obrorio.well_message.event.RunBackgroundEvent
import com.obrorio.well_message.event.RunForegroundEvent
import com.wanjian.cockroach.Cockroach
import com.wanjian.cockroach.ExceptionHandler
import io.rong.callkit.RongCallKit
import io.rong.imkit.RongIM
import io.rong.imkit.userinfo.RongUserInfoManager
import io.rong.imkit.userinfo.UserDataProvider
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.UserInfo
import net.sqlcipher.database.SQLiteDatabase
import org.greenrobot.eventbus.EventBus
import java.io.File

open class APP : Application() {
    companion object {
        /**
         * Filled from Settings.Secure.ANDROID_ID in initSdks and returned by defaultSid. It stays
         * empty until then, and stays empty in any process other than the main one.
         */
        var androidId = "";

        /** The client part of the login name (`<client>|<account>`): the app's channel. */
        fun getClientName(): String? = ChannelHelper.getChannel()

        /** The session id the login answer carries by default: this device's id. */
        fun defaultSid(): String? = androidId
    }


    override fun onCreate() {
        super.onCreate();
        // Done before every other step, so the rest of startup already finds the application in
        // AppContext.
        AppContext.instance.setApplication(this)
        val currentProcessName = AppUtils.instance.currentProcessName

        // Application.onCreate runs in every process of the app, so setup is limited to the
        // process whose name equals the package name. Other processes skip all of it.
        if (currentProcessName == AppUtils.instance.packageName) {
            initSdks()
            // Read only after initSdks, because Hawk.init happens inside it. A null result counts
            // as not agreed.
            val isAgree = Hawk.get<Boolean>("is_agree")
            if (isAgree == true) {       //如果已经同意过了，则初始化其他需要在同意后才初始化 的sdk，如 pgy和x5
                initAgreedSdks()
            }
        }
    }

    //初始化同意隐私协议后初始化的SDK，及时性不强但是需要在同意后才允许 初始化的sdk
    fun initAgreedSdks() {
        // Crash reporting, push registration and X5 are held back until agreement. onCreate calls
        // this only when is_agree is true.
        PgyCrashManager.register()
        PushManager.instance.initPush(this)
        X5Initializer.init(this)
    }

    fun initSdks() {
        PushServiceFactory.init(this) // 阿里推送

        initRongIm();  //初始化融云SDK

        // SQLCipher's native libraries must be loaded before any database is opened, so this
        // precedes openAndMigrateOldData.
        SQLiteDatabase.loadLibs(this)
        g.h.a.a.h().k(this)
        AppLogger.instance.init() //初始化日志
        androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        AppLogger.instance.log("APP", "android_id:$androidId");
        //初始化sqlite
        DatabaseManager.instance.openAndMigrateOldData()
        //初始化sp
        Hawk.init(this).build()
        // 初始化网络状态
        NetworkState.instance.refreshNetworkType(this)

        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityDestroyed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityStarted(activity: Activity) {
                AppLogger.instance.log("APP", "${activity.javaClass.simpleName}创建了");
                // Counts activities that have started but not yet stopped, and only the step from
                // 0 to 1 enters the foreground. Example: A starts (1, foreground), B starts (2), A
                // stops (1, no event), B stops (0, background).
                activityCount++
                if (activityCount == 1) {
                    //全局变量 设为前台
                    NotificationHelper.instance.setForeground(false);
                    //重启批量在线状态
                    PresenceBatcher.scheduleFlush();
                    AppLogger.instance.log("APP", "进入前台");
                    EventBus.getDefault().post(RunForegroundEvent())
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Uses <= 0, so the background branch also runs if the count goes below zero.
                activityCount--
                if (activityCount <= 0) {
                    AppLogger.instance.log("APP", "进入后台");
                    //暂停执行批量在线状态
                    PresenceBatcher.pauseFlush();
                    //全局变量 设为后台
                    NotificationHelper.instance.setForeground(true);
                    EventBus.getDefault().post(RunBackgroundEvent())
                }
            }
        })

        // mkdirs also creates any missing parent directories of the thumbnail and avatar paths.
        MediaPaths.instance.thumbsPath.apply {
            File(this).apply {
                if (!exists()) {
                    mkdirs()
                }
            }
        }
        MediaPaths.instance.avatarsPath.apply {
            File(this).apply {
                if (!exists()) {
                    mkdirs()
                }
            }
        }

        //初始化异常处理机制
        initCrashHandler()

        //初始化封禁房间进入时间
        UserProfileHolder.instance.loadRoomJoinTimes()
    }

    fun initRongIm() {

        RongIMClient.setServerInfo("https://im-server.example:1444", "https://im-server.example:1446")
        RongCallKit.setApplicationId(AppUtils.instance.packageName)
        RongIM.init(this, "RONG_APP_KEY")
        
        RongUserInfoManager.getInstance().setUserInfoProvider(
            UserInfoProvider,
            false
        )

    }

    //自定义用户信息提供者类
    object UserInfoProvider : UserDataProvider.UserInfoProvider {



        override fun getUserInfo(userId: String): UserInfo? {
            val profile = UserStore.queryProfileById(userId)
            if (profile != null) {
                var profileHead = ""
                if(profile.avatar != null && !TextUtils.isEmpty(profile.avatar!!.id)) {
                    profileHead = AppConfig.instance.protocol + AppConfig.instance.host + ":8028/upload/" + (profile.avatar!!.id + "/" + profile.avatar!!.name)
                }
                val userInfo = UserInfo(
                    userId,
                    profile.name,
                    Uri.parse(profileHead)
                )
                AppLogger.instance.log("RongUserInfoManager===================" + Gson().toJson(userInfo))
                return userInfo
            }

            return null
        }
    }

    //初始化异常处理器
    fun initCrashHandler() {
        Cockroach.install( this ,object : ExceptionHandler() {
            override fun onUncaughtExceptionHappened(thread: Thread, throwable: Throwable?) {
                AppLogger.instance.log("--->onUncaughtExceptionHappened:" + thread + "<---", throwable?.message)
                // reportCaughtException needs an Exception, so any other Throwable, such as an
                // Error, is wrapped first.
                PgyCrashManager.reportCaughtException(throwable as? Exception ?: Exception(throwable))
            }

            override fun onBandageExceptionHappened(throwable: Throwable) {
                throwable.printStackTrace()
            }

            override fun onEnterSafeMode() {
                AppLogger.instance.log("进入安全模式")
            }

            override fun onMayBeBlackScreen(e: Throwable?) {
                //黑屏时建议直接杀死app
                var thread: Thread = Looper.getMainLooper().thread
                AppLogger.instance.log("--->onUncaughtExceptionHappened:" + thread + "<---", e?.message)
                // exitApp is given the application itself. The stack it works from is filled by
                // BaseActivity.onCreate.
                ActivityStack.instance.exitApp(this@APP)

            }
        })
    }

    private var activityCount = 0 //监听activity生命

    override fun onLowMemory() {
        super.onLowMemory()
        AppLogger.instance.log("APP", "内存过低，释放内存")
    }
}
