/*
 * Receives the push SDK's callback for a tapped notification, forwards it to MainActivity.openChat
 * and finishes with no transition animation. A notification with an empty summary just closes. A
 * notificationType of rtc opens the main screen without a chat. All other notifications pass their
 * buddyId and type extras, so that MainActivity builds a chat URL from them.
 */
package com.obrorio.well_message.ui

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import app.util.AppLogger
import com.alibaba.sdk.android.push.AndroidPopupActivity

/**
 * 弹窗模式的通知栏。这里处理点击通知打开应用的基本逻辑。
 */
class PopupPushActivity : AndroidPopupActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * 系统通知在通知栏被点击的回调。
     * [title] : 通知标题
     * [summary] : 通知内容
     * [extMap] : 通知的扩展键值对
     */
    override fun onSysNoticeOpened(title: String, summary: String, extMap: Map<String, String>) {
        Log.d("OnMiPushSysNoticeOpened", "title: $title, content: $summary, extMap: $extMap")
        AppLogger.d("点击通知回调，$extMap")
        if (TextUtils.isEmpty(summary)) {
            finish()
            return
        }
        val type = extMap["notificationType"]
        if(!TextUtils.isEmpty(type) && type == "rtc") {
            MainActivity.openChat(this@PopupPushActivity, null, null)
            overridePendingTransition(0, 0)
            finish()
        } else {
            val buddyId = extMap["buddyId"]
            val chatType = extMap["type"]
            // 打开主界面
            MainActivity.openChat(this@PopupPushActivity, buddyId, chatType)
            overridePendingTransition(0, 0)
            finish()
        }
    }

}
