/*
 * Loads up to size messages newer than lastMessageId for one conversation of the current user and
 * returns them to the page as an OK JSON reply on the main thread.
 */
package com.obrorio.well_message.utils

import app.util.UserProfileHolder
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.MessageBean
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun messagesForwardTask(
        handler: JSActionHandler,
        lastMessageId: Long,
        id: Int,
        type: String,
        size: Int,
        call: CallBackFunction) {
    // A logged-in profile is required; a null one throws.
    val profile = UserProfileHolder.userProfile
    val result: List<MessageBean> = handler.messageDb.loadNewerMessages(
            lastMessageId,
            id,
            profile!!.getId().toInt(), type, size)
    val bean = BaseJSBean<List<MessageBean>?>()
    bean.data = result
    bean.setCodeOK()
    withContext(Dispatchers.Main) {
        call.onCallBack(handler.gson.toJson(bean))
    }
}
