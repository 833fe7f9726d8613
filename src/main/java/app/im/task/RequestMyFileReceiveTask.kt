/*
 * Runs the same paged file query as RequestMyFileAllTask and reuses its type and name filters. It
 * selects file messages whose resolved senderId is not the current user, and returns them as an OK
 * JSON bean on the main thread.
 */
package app.im.task

import app.database.MessageDBManager
import app.util.UserProfileHolder
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.FIleBroBean
import com.obrorio.well_message.bean.MessageBean
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RequestMyFileReceiveTask(
    val callback: CallBackFunction,
    val fileBean: FIleBroBean
) : ImTask {
    override fun run() {
        super.run()
        CoroutineScope(Dispatchers.Default).launch {
            // A negative messageId starts at the newest row; otherwise only ids below it are
            // returned, newest first, up to pageSize.
            val messageId = if (fileBean.messageId < 0) Long.MAX_VALUE else fileBean.messageId
            // userProfile must be set. The WHERE tests senderId instead of owner_id, and because
            // NULL != x is never true in SQL, rows whose senderId resolves to NULL (no matching
            // app_user) are left out.
            val profile = UserProfileHolder.instance.userProfile!!
            // 接收到的文件
            val query = "SELECT " +
                    " am.id, am.status, am.send_time, am.buddy_id, am.direction, am.body, " +
                    "( SELECT aur.jid FROM app_user aur WHERE aur.jid = ifnull( am.sender_id, ( CASE WHEN am.direction = 1 THEN am.buddy_id ELSE '" + profile.jid +
                    "'" + " " +
                    " END))) AS senderId, am.type, am.buddy_id, au.name " +
                    "FROM app_message am " +
                    " LEFT JOIN app_user au ON au.jid = senderId " +
                    "WHERE senderId != '" + profile.jid +
                    "' AND am.body LIKE '<file%' " + RequestMyFileAllTask.typeFilter(fileBean.type) + " " +
                    " AND am.id < $messageId ${RequestMyFileAllTask.nameFilter(fileBean.key)} AND am.is_deleted != 1 ORDER BY " +
                    " am.id DESC " +
                    " LIMIT ${fileBean.pageSize}"

            val messages = MessageDBManager.queryMessages(query)

            val callbackBean = BaseJSBean<List<MessageBean>>()
            callbackBean.setData(messages)
            callbackBean.setCodeOK()
            val json = Gson().toJson(callbackBean)

            // The bridge callback runs on the main thread only after the background query and JSON
            // encoding finish.
            withContext(Dispatchers.Main) {
                callback.onCallBack(json)
            }
        }
    }
}
