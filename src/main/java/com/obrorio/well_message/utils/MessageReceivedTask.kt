/*
 * On an incoming message, it loads that conversation for the logged-in user, decides whether the
 * page should see it, and if so dispatches it as JSON on the main thread. A conversation the user
 * had cleared is dispatched again, and marked not cleared through the service, only when its last
 * message is newer than the clear time.
 */
package com.obrorio.well_message.utils

import android.text.TextUtils
import app.util.DateUtil
import app.util.ListUtils
import app.util.MessageAppBuddyDao
import app.util.UserProfileHolder
import com.obrorio.well_message.bean.SetBuddyBean
import com.obrorio.well_message.event.SDMessageReceivedEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

suspend fun messageReceivedTask(handler: JSActionHandler, event: SDMessageReceivedEvent) {
    // With no logged-in profile, nothing is dispatched.
    val profile = UserProfileHolder.userProfile ?: return
    val bean = handler.messageDb.getSingleConversation(event.getId(), profile.getJid()!!, event.getType())
    if (bean != null) {
        //获取已经屏蔽的人
        var uncleaned = true
        val buddys = MessageAppBuddyDao.getCleanBuddies(profile.getId().toInt(), bean.id!!)
        if (ListUtils.isNotEmpty(buddys)) {
            val cleanBuddy = buddys[0]
            if (!TextUtils.isEmpty(bean.last_time) && !TextUtils.isEmpty(cleanBuddy.deletedTime)) {
                if (cleanBuddy.is_deleted == 1) { //屏蔽
                    // last_time is parsed as yyyy-MM-dd HH:mm:ss in the default locale; only a
                    // strictly newer message counts as uncleaned.
                    uncleaned = DateUtil.parseTime(bean.last_time!!, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())) > DateUtil.parseTimestamp(cleanBuddy.deletedTime!!)
                    if (uncleaned) { //从屏蔽列表中删除(设置成非屏蔽)
                        val setBean = SetBuddyBean()
                        setBean.buddy_id = bean.id
                        setBean.type = bean.type
                        setBean.is_deleted = 0
                        handler.service.setBuddy(setBean)
                    }
                }
            }
        }
        // A conversation is dropped only if it is cleared and has no new messages, no subject and
        // a non-normal last message type.
        if (bean.new_count == 0 && TextUtils.isEmpty(bean.subject) && "normal" != bean.last_message_type && !uncleaned) {
            return
        }
        val beanStr = handler.gson.toJson(bean)
        withContext(Dispatchers.Main) {
            handler.callDispatchEvent("new-messages-received", beanStr)
        }
    }
}
