/*
 * Fetches the given user's conversation list, wraps it in an OK reply and serializes it, then
 * calls back on the main thread.
 */
package com.obrorio.well_message.utils

import app.util.AppLogger
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.MessageGuyBean
import com.obrorio.well_message.bean.UserProfile
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun recentBuddysTask(
        profile: UserProfile,
        handler: JSActionHandler,
        call: CallBackFunction) {
    val time = System.currentTimeMillis()
    val conversations = handler.messageDb.getConversationList(profile.getJid()!!)
    val result = BaseJSBean<ArrayList<MessageGuyBean>>()
    result.data = conversations
    result.setCodeOK()
    val json = handler.gson.toJson(result)

    // The logged duration covers both the database query and the JSON serialization.
    AppLogger.log("getRecentBuddys耗时" + (System.currentTimeMillis() - time))
    withContext(Dispatchers.Main) { call.onCallBack(json) }
}
