/*
 * Keeps an in-memory unread count and pushes it to a launcher badge through a ContentProvider
 * call. The first failed call turns the helper off for the rest of the process: enabled becomes
 * false, and every public method then returns at once, so later increases and clears are ignored.
 */
package app.util

import android.content.Context
import android.net.Uri
import android.os.Bundle

object BadgeHelper {

    /**
     * Held only in memory, so it starts again at 0 with each new process.
     */
    private var badgeCount = 0
    private var enabled = true

    /**
     * 通过华为桌面的 ContentProvider 设置角标数字，失败后不再尝试。
     */
    private fun sendBadgeToLauncher(badge: Int) {
        try {
            val bundle = Bundle()
            bundle.putString("package", app.application.packageName)//包名
            bundle.putString("class", "com.obrorio.well_message.ui.LaunchActivity")
            bundle.putInt("badgenumber", badge)
            app.application.applicationContext.contentResolver.call(
                Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                "change_badge",
                null,
                bundle
            )
        } catch (ex: java.lang.Exception) {
            // The count is reset along with disabling, so no stale value remains.
            enabled = false
            badgeCount = 0
        }
    }

    fun increaseBadge() {
        if (!enabled) return
        badgeCount += 1
        updateBadge(badgeCount)
    }

    fun clearBadge(){
        if(!enabled) return
        badgeCount = 0
        updateBadge(0)
    }

    private fun updateBadge(badge: Int){
        if(!enabled) return
        sendBadgeToLauncher(badge)
    }

    fun decreaseBadge(){
        if(!enabled) return
        // The count stops at 0, so the launcher never receives a negative value and the next
        // increase shows 1.
        badgeCount = maxOf(badgeCount - 1, 0)
        if(badgeCount > 0){
            updateBadge(badgeCount)
        }else{
            updateBadge(0)
        }
    }

}
