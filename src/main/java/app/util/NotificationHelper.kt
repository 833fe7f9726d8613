/*
 * Builds and manages the app's notifications: it creates notifications that open a given Intent,
 * shows or removes a foreground-service notice, clears all posted notifications along with both
 * badge counters, and opens the system notification settings for the app. It also keeps a
 * foreground flag, written by setForeground and read through isForeground. On devices flagged by
 * BrandChecker the foreground notice is skipped entirely.
 */
package app.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.obrorio.well_message.ui.MainActivity
import com.obrorio.well_message.R

object NotificationHelper {
    val instance get() = this
    /**
     * Renamed for Java because the property getter would otherwise be isForeground(), the same
     * signature as the function below.
     */
    @get:JvmName("foregroundFlag")
    val isForeground get() = foreground
    /**
     * With FLAG_UPDATE_CURRENT, a PendingIntent already held for the same requestCode and matching
     * Intent gets its extras replaced by this Intent's, so callers that reuse a requestCode also
     * update earlier notifications; FLAG_IMMUTABLE stops receivers from altering it.
     */
    fun buildNotification(context: Context, title: String?, text: String?, requestCode: Int, intent: Intent?, pushChannel: String):Notification{
        /**
         * 添加PendingIntent，用于打开应用
         */
        val pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification: Notification
        // Below Android 8.0 the system ignores the channel id, and sound, vibration and priority
        // come from DEFAULT_ALL and PRIORITY_MAX; from 8.0 they come from the channel named
        // pushChannel, which must already exist or the notification is not shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            /**
             * V < 8 使用deprecation构建通知
             */
            notification = NotificationCompat.Builder(context, pushChannel)
                .setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.mipmap.ic_launcher
                    )
                )
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentText(text)
                .build()
        }else{
            val builder = Notification.Builder(context, pushChannel)
            builder.setContentTitle(title)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentText(text)
            notification = builder.build()
        }
        return notification
    }

    fun getChannelId(): String {
        return CHANNEL_ID
    }

    fun getChannelName(): String {
        return CHANNEL_NAME
    }

    /**
     * 判断手机品牌是否受限
     */
    fun isBrandRestricted(): Boolean = BrandChecker.instance?.run {
        isHuawei() || isXiaomi() || isOppo() || isVivo() || isMeizu()
    } ?:false

    fun isForeground(): Boolean {
        return foreground
    }

    fun openNotificationSettings(context: Context) {
        try {
            val intent = Intent()
            // Picks one of three settings entry points by API level; FLAG_ACTIVITY_NEW_TASK lets a
            // non-activity Context start them. If no activity handles the intent, the exception is
            // only printed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    context.startActivity(intent)
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    intent.putExtra("app_package", context.packageName)
                    intent.putExtra("app_uid", context.applicationInfo.uid)
                    context.startActivity(intent)
                }
                else -> {
                    intent.action = Intent.ACTION_VIEW
                    intent.setClassName(
                        "com.android.settings",
                        "com.android.settings.InstalledAppDetails"
                    )
                    intent.putExtra(
                        "com.android.settings.ApplicationPkgName",
                        context.packageName
                    )
                    context.startActivity(intent)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearNotifications(context: Context) {
        // This counter is separate from BadgeHelper's. Both are reset here: PushManager receives
        // 0, and BadgeHelper clears its own count unless it has been disabled.
        badgeCount = 0
        PushManager.setBadge(context, badgeCount)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        BadgeHelper.clearBadge()
    }

    fun setForeground(foreground: Boolean) {
        NotificationHelper.foreground = foreground
    }


    fun startForegroundNotice(context: Service, id: Int) {
        // Restricted brands never call startForeground, so the service runs without this notice.
        if (isBrandRestricted()) return
        val channel = context.getString(R.string.app_name) + "消息接收"
        /**
         * 8.0以上需要特殊处理
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id and name are both the app name plus a fixed suffix; low importance,
            // no vibration, no badge and no sound keep the ongoing notice quiet.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(channel, channel, importance)
            channel.enableVibration(false)
            channel.setShowBadge(false)
            val vibrationPattern = LongArray(1)
            for (i in vibrationPattern.indices) {
                vibrationPattern[i] = 0
            }
            channel.vibrationPattern = vibrationPattern
            channel.setSound(null, null)
            nm.createNotificationChannel(channel)
        }

        // channel here is the String, not the NotificationChannel declared inside the if block, so
        // it serves as both the notification title and its channel id; a tap opens MainActivity
        // through requestCode 1.
        context.startForeground(id,
            buildNotification(
                context, channel, "正在为您接收消息...", 1,
                Intent(app.application, MainActivity::class.java), channel)
        )

    }

    fun stopForegroundNotice(context: Service) {
        // Notifications and badges are cleared on every call, even on restricted brands where no
        // notice was started; stopForeground(true) also removes the notice.
        clearNotifications(context)
        if (isBrandRestricted()) return
        context.stopForeground(true)
    }

    private const val CHANNEL_ID = "new_message"
    private const val CHANNEL_NAME = "新消息通知"
    private var foreground = false
    private var badgeCount = 0

}
