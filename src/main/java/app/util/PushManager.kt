/*
 * Wraps the cloud push service behind a getter that may yield null, so every call is skipped when
 * no service is available, and each call logs its outcome under a named action. addAlias remembers
 * the session it is given, unbindAlias runs a PushUnbindTask on that session, and release forgets
 * it. The server-side unbind therefore runs only after an addAlias with a non-null session and
 * before release. setBadge stores the count in badgeCount.
 */
package app.util

import android.app.Application
import android.content.Context
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import o.a.a.b

/**
 * The push service: device registration, the user's alias (bound with the push SDK and, on unbind, on the XMPP
 * server), and the launcher badge count.
 */
object PushManager {
    val instance get() = this
    private var connection: b? = null
    var badgeCount = 0
        private set

    private val service: CloudPushService? get() = PushServiceFactory.getCloudPushService()

    /**
     * The action string tags both log lines, for example "addAlias(login)" when the reason is
     * "login".
     */
    private fun callback(action: String) = object : CommonCallback {
        override fun onSuccess(response: String?) {
            AppLogger.log("PushManager", "$action: $response")
        }

        override fun onFailed(errorCode: String?, errorMessage: String?) {
            AppLogger.log("PushManager", "$action failed: $errorCode $errorMessage")
        }
    }

    fun initPush(app: Application) {
        service?.register(app, callback("register"))
    }

    fun addAlias(alias: String, session: b?, reason: String) {
        connection = session
        service?.addAlias(alias, callback("addAlias($reason)"))
    }

    fun unbindAlias(alias: String) {
        service?.removeAlias(alias, callback("removeAlias"))
        connection?.let { PushUnbindTask(alias, it) { result -> AppLogger.log("PushManager", "unbind $alias: $result") }.run() }
    }

    fun release() {
        connection = null
    }

    fun setBadge(context: Context, count: Int) {
        badgeCount = count
    }
}
