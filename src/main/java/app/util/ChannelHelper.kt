/*
 * Reads the APP_CHANNEL value from the application's manifest meta-data and uses it to choose
 * channel-specific behaviour, including the status bar color of the top activity.
 */
package app.util

import android.content.pm.PackageManager
import android.graphics.Color
import java.util.HashMap

object ChannelHelper {

    /**
     * Returns "" when the lookup throws, for example when the app has no meta-data bundle, and
     * null when the bundle has no APP_CHANNEL key.
     */
    fun getChannel():String?{
        var channel:String? = ""
        try {
            val application = app.application
            val appInfo = application.packageManager.getApplicationInfo(application.packageName,PackageManager.GET_META_DATA)
            channel = appInfo.metaData.getString("APP_CHANNEL")
        }catch (e:Exception){

        }
        return  channel
    }
    fun isHymnChannel():Boolean{
        return getChannel() == Channel.HYMN.channel
    }

    fun setStatusBarColor(fromJson: HashMap<String, String>) {
        var statusBarColor: String
        val topActivity = ActivityStack.getTopActivity() ?: return
        // Only these four channels get a color change; for the others the status bar is left
        // alone. The login page gets white and every other page gets #427CE7, set only when the
        // current color differs from StatusBarUtil.blendColor of the new color with 0.
        if (getChannel() == Channel.HYMN.channel||
            getChannel() == Channel.HY.channel||
            getChannel() == Channel.ZFYZK.channel||
            getChannel() == Channel.SDDZ.channel
            ) {
            statusBarColor = if ("login" == fromJson["name"]) {
                "#ffffff"
            } else {
                "#427CE7"
            }
            val nowColor = Color.parseColor(statusBarColor)
            val currentColor = StatusBarUtil.getStatusBarColor(topActivity)
            val nowBlendColor = StatusBarUtil.blendColor(nowColor, 0)
            if (currentColor != nowBlendColor) {
                StatusBarUtil.setStatusBarColor(topActivity, nowColor)
            }
        }
    }

}
