/*
 * Loads one page of file messages that the current user sent from the local message database, off
 * the main thread, and returns them to a JavaScript bridge callback as JSON. run starts an IO
 * coroutine and builds SQL from the bean's cursor id, type filter, keyword filter and page size.
 * It wraps the result rows in a BaseJSBean marked OK, serialises that with Gson, and invokes the
 * callback on the main dispatcher.
 */
package app.im.task

import app.database.MessageDBManager
import app.util.UserProfileHolder
import com.google.gson.Gson
import com.smallbuer.jsbridge.core.CallBackFunction
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.FIleBroBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 获取 我 发过去的
 */
class RequestMyFileSendTask(
    val function: CallBackFunction, val fIleBroBean: FIleBroBean
) : ImTask {

    /**
     * 分页查询我发出的文件消息（按 id 倒序），结果以 JSON 回传
     */
    override fun run() {
        super.run()

        CoroutineScope(Dispatchers.IO).launch {

            // messageId 为负时从最新的消息开始查
            val messageId = if (fIleBroBean.messageId < 0) Long.MAX_VALUE else fIleBroBean.messageId
            // When sender_id is null, rows with direction 1 count as sent by buddy_id and others
            // as sent by the current user. The WHERE clause then keeps only rows that resolve to
            // the current user's jid, and it throws if no profile is held. "id < messageId" with
            // descending ids and LIMIT gives keyset paging, so the next page is requested with the
            // smallest id of the last page.
            val sql = "SELECT " +
                    " am.id, am.status, am.send_time, am.buddy_id, am.direction, am" +
                    ".body, ( SELECT aur.jid FROM app_user aur WHERE aur.jid = " +
                    "ifnull( am.sender_id, ( CASE WHEN am.direction = 1 THEN am.buddy_id" +
                    " ELSE '${UserProfileHolder.userProfile!!.jid}'  END)" +
                    ")) AS senderId, am.type, am.buddy_id, au.name FROM app_message " +
                    "am  LEFT JOIN app_user au ON au.jid = senderId WHERE " +
                    "senderId = '${UserProfileHolder.userProfile!!.jid}' " +
                    "AND am.body LIKE '<file%' ${RequestMyFileAllTask.typeFilter(fIleBroBean.type)} " +
                    " AND am.id < $messageId " +
                    "${RequestMyFileAllTask.nameFilter(fIleBroBean.key)} AND am.is_deleted != 1 ORDER BY " +
                    " am.id DESC " +
                    " LIMIT ${fIleBroBean.pageSize}"
            val messages = MessageDBManager.queryMessages(sql)
            val callbackBean = BaseJSBean<Any>()

            callbackBean.setData(messages)
            callbackBean.setCodeOK()

            val gson = Gson()
            val json = gson.toJson(callbackBean)

            withContext(Dispatchers.Main) {
                function.onCallBack(json)
            }

        }
    }
}
