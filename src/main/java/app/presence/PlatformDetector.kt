/*
 * Classifies the text from jid.e(): null or empty gives "", text containing "ios" gives "ios",
 * then "windows", and anything else gives "android".
 */
package app.presence

import android.text.TextUtils
import o.a.b.a.i_2

/**
 * 客户端平台检测
 */
object PlatformDetector {

    fun detectPlatform(jid: i_2): String {
        val resource = jid.e()
        if (TextUtils.isEmpty(resource)) {
            return ""
        }
        if (resource!!.contains("ios")) {
            return "ios"
        }
        if (resource.contains("windows")) {
            return "windows"
        }
        return "android"
    }
}
