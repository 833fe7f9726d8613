/*
 * Gathers app-wide helpers that read from app.application: package and version lookups, the
 * current process name, a date one week back, a per-channel signing-certificate check, a
 * running-service check, link preview parsing and a restart into LaunchActivity. The
 * PackageManager lookups swallow failures and return an empty string instead. parseUrl is the one
 * asynchronous member: it fetches a page on an IO coroutine and answers through the given
 * CallBackFunction on the main thread with a Gson-serialized BaseJSBean, whether parsing succeeds
 * or fails. The getter and function pairs carry JvmName annotations so that Java callers see
 * distinct method names.
 */
package app.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.CODE_SUCCESS
import com.obrorio.well_message.ui.LaunchActivity
import com.smallbuer.jsbridge.core.CallBackFunction
import io.rong.imlib.common.SignatureUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup

object AppUtils {
    val instance get() = this
    /**
     * The property getter would compile to getPackageName() and clash with the function below, so
     * Java sees it as packageName().
     */
    @get:JvmName("packageName")
    val packageName get() = getPackageName()
    @get:JvmName("currentProcessName")
    val currentProcessName get() = getCurrentProcessName()
    /**
     * Reads the name back from the PackageInfo of the app's own package; any exception from the
     * lookup yields an empty string.
     */
    fun getPackageName(): String {
        return try {
            val application = app.application
            val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            packageInfo.packageName
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Same lookup as getPackageName but returns versionName; a failure yields an empty string.
     */
    fun getVersionName(): String {
        return try {
            val application = app.application
            val packageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            packageInfo.versionName
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 当前进程名
     */
    fun getCurrentProcessName(): String {
        val pid = android.os.Process.myPid()
        val activityManager = app.application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var processName = ""
        // Scans the running app processes for the entry whose pid is this process. If several
        // match, the last one wins; if none match or the list is null, the result stays an empty
        // string.
        for (procInfo in activityManager.runningAppProcesses ?: emptyList()) {
            if (procInfo.pid == pid) {
                processName = procInfo.processName
            }
        }
        return processName
    }

    /**
     * Computed once when AppUtils is first initialized as now minus 7 × 24 × 60 × 60 × 1000 =
     * 604,800,000 ms, so the value stays fixed for the life of the process rather than following
     * the clock.
     */
    private val weekAgoMillis: Long = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L

    val WeekAgoMillis: Long
        get() = weekAgoMillis
    /**
     * The WeekAgoMillis property already compiles to getWeekAgoMillis(), so this function is
     * exposed to Java as weekAgoMillis() to avoid a signature clash.
     */
    @JvmName("weekAgoMillis")
    fun getWeekAgoMillis() = weekAgoMillis

    /**
     * 一周前的时间
     */
    val formattedStartTime: String
        get() = DateUtil.formatTime(weekAgoMillis)
    /**
     * Renamed for the same reason: the formattedStartTime property already owns
     * getFormattedStartTime().
     */
    @JvmName("formattedStartTime")
    fun getFormattedStartTime() = formattedStartTime

    /**
     * 签名证书校验
     */
    fun isSignatureValid(): Boolean {
        val sha1 = SignatureUtils.getAppSignatureSHA1(app.application)
        // Compares the colon-separated SHA-1 fingerprint of the app's signing certificate with the
        // one expected for the channel read from the manifest; a channel not listed here, or a
        // null channel, returns false.
        return when (ChannelHelper.getChannel()) {
            Channel.HYMN.channel -> {
                sha1 == "E9:22:2E:79:5C:90:0D:F7:97:C9:8B:00:89:61:B2:DF:B4:1D:00:01"
            }
            Channel.C_F.channel -> {
                sha1 == "9F:2A:BB:B3:10:AC:5C:55:4C:84:CA:A2:5A:8F:4D:87:24:A4:1C:A5"
            }
            Channel.HY.channel -> {
                sha1 == "9F:2A:BB:B3:10:AC:5C:55:4C:84:CA:A2:5A:8F:4D:87:24:A4:1C:A5"
            }
            Channel.YLK.channel -> {
                sha1 == "6E:98:D3:41:6F:77:4E:A1:C2:A5:AE:A8:F2:3F:72:C3:3E:EA:35:15"
            }
            Channel.SDDZ.channel -> {
                sha1 == "74:AE:CC:CA:3F:3E:3B:B4:68:01:E4:B8:E2:FA:2D:D8:06:D4:DE:61"
            }
            Channel.ZFYZK.channel ->{
                sha1 == "6A:F1:68:61:FA:4F:0B:91:62:A6:A6:53:43:85:97:AD:28:DF:43:A6"
            }
            Channel.SELF.channel -> {
                sha1 == "9F:2A:BB:B3:10:AC:5C:55:4C:84:CA:A2:5A:8F:4D:87:24:A4:1C:A5"
            }
            else -> false
        }
    }

    /**
     * @param mContext
     * @param className 判断的服务名字
     * @return true 在运行 false 不在运行
     */
    fun isServiceRunning(mContext: Context, className: String): Boolean {
        var isRunning = false
        val activityManager = mContext
            .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val servicesList =
            activityManager.getRunningServices(Int.MAX_VALUE)
        // An empty list means there is no service to match.
        if (servicesList.size <= 0) {
            return false
        }
        Logger2.log(className)
        // Matches by substring, so a short className returns true for any running service whose
        // class name contains it; every service name checked before the match is logged.
        for (i in servicesList.indices) {
            Log.e("serviceName：", servicesList[i].service.className)
            if (servicesList[i].service.className.contains(className)) {
                isRunning = true
                break
            }
        }
        return isRunning
    }

    fun parseUrl(
        url: String?,
        function: CallBackFunction
    ) {
        // Each call starts its own IO-dispatched scope, so the network fetch never runs on the
        // calling thread; both the success and failure paths deliver the callback on the main
        // dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            /**
             * 1.启动一个io协程获得链接的html内容
             */
            try {
                // A null url throws here through !! and, like a network or HTTP error, ends in the
                // 400 response.
                val doc = Jsoup.connect(url!!).get()
                /**
                 * 2.提取出需要的数据
                 */
                val head = doc.select("head")[0]
                // Indexing [0] throws when the page has no head or no title element, which also
                // ends in the 400 response.
                var title = head.select("title")
                var titleStr = title[0].text()
                var description = ""
                // The first meta whose name is description or whose property is og:description
                // wins; without one, content stays an empty string.
                for (element in head.select("meta")) {
                    if (element.attr("name") == "description" || element.attr("property") == "og:description") {
                        description = element.attr("content")
                        break
                    }
                }
                val result: MutableMap<String, String> = mutableMapOf()
                // og:title is used only when the title element's text is empty: for example,
                // <title></title> with og:title content "News" gives title "News", while a
                // non-empty title is kept even if og:title differs.
                if (TextUtils.isEmpty(titleStr)) {
                    for (element in head.select("meta")) {
                        if (element.attr("property") == "og:title"){
                            titleStr = element.attr("content")
                            break
                        }
                    }
                }
                // The page reads these as the keys title and content inside data.
                result["title"] = titleStr
                result["content"] = description
                val baseJSBean: BaseJSBean<MutableMap<String, String>> = BaseJSBean()
                /**
                 * 3.启动一个主协程切换到主线程调用回调对象返回json格式数据
                 */
                withContext(Dispatchers.Main){
                    baseJSBean.code = CODE_SUCCESS
                    baseJSBean.message = "成功"
                    baseJSBean.data = result
                    val toJson = Gson().toJson(baseJSBean)
                    function.onCallBack(toJson)
                }
            } catch (e: Exception) {
                // The failure response carries code 400 and no data; it is serialized on the IO
                // thread and only the callback switches to main.
                val baseJSBean: BaseJSBean<HashMap<String, String>> = BaseJSBean()
                baseJSBean.code = 400
                baseJSBean.message = "链接解析异常"
                val toJson = Gson().toJson(baseJSBean)
                withContext(Dispatchers.Main) { function.onCallBack(toJson) }
            }
        }
    }

    @Synchronized
    fun restartToLaunchActivity(mainActivity: Activity) {
        val launchActivity = Intent(mainActivity, LaunchActivity::class.java)
        // LaunchActivity is started before the current activity finishes, and
        // overridePendingTransition(0, 0) after finish suppresses the transition animation.
        mainActivity.startActivity(launchActivity)
        mainActivity.finish()
        mainActivity.overridePendingTransition(0, 0)
    }

}
