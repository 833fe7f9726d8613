/*
 * Pages through the owner's file messages for a JS bridge call, optionally narrowed by type and by
 * name, and returns them as JSON. run builds one SQL string on Dispatchers.Default and queries
 * MessageDBManager. It wraps the rows in a BaseJSBean marked OK and calls callback on the main
 * thread. The companion filter builders are also used by RequestMyFileReceiveTask.
 */
package app.im.task

import android.text.TextUtils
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

class RequestMyFileAllTask(
    val callback: CallBackFunction,
    val fileBean: FIleBroBean
) : ImTask {
    override fun run() {
        super.run()
        CoroutineScope(Dispatchers.Default).launch {
            // Paging by id: a negative messageId starts from the newest row; otherwise only ids
            // below it are returned, newest first, pageSize at a time, so the last id of one page
            // fetches the next.
            val messageId = if (fileBean.messageId < 0) Long.MAX_VALUE else fileBean.messageId
            // userProfile must be set, or !! throws and callback is never called. In the query,
            // senderId is sender_id; when that is null it is buddy_id for direction 1 and the
            // owner's jid otherwise. That value is kept only if app_user holds that jid, else it
            // is NULL, and au.name is joined from it.
            val profile = UserProfileHolder.instance.userProfile!!
            // ifnull 函数用来在为空时产生默认值
//      CASE WHEN THEN ELSE END AS xxx 流程控制符，功能同switch
            val query = "SELECT " +
                    " am.id, am.status, am.send_time, am.buddy_id, am.direction, am.body, " +
                    "( SELECT aur.jid FROM app_user aur WHERE aur.jid = ifnull( am.sender_id, ( CASE WHEN am.direction = 1 THEN am.buddy_id ELSE '" + profile.jid +
                    "'" + " " +
                    " END))) AS senderId, am.type, am.buddy_id, au.name " +
                    "FROM app_message am " +
                    " LEFT JOIN app_user au ON au.jid = senderId " +
                    "WHERE am.owner_id = '" + profile.jid +
                    "' AND am.body LIKE '<file%' " + typeFilter(fileBean.type) + " " +
                    " AND am.id < $messageId ${nameFilter(fileBean.key)} AND am.is_deleted != 1 ORDER BY " +
                    " am.id DESC " +
                    " LIMIT ${fileBean.pageSize}"

            val messages = MessageDBManager.queryMessages(query)

            val callbackBean = BaseJSBean<List<MessageBean>>()
            callbackBean.setData(messages)
            callbackBean.setCodeOK()
            val json = Gson().toJson(callbackBean)

            withContext(Dispatchers.Main) {
                callback.onCallBack(json)
            }
        }
    }

    companion object {
        /**
         * Returns "" for null or empty input. Otherwise it returns a clause matching bodies that
         * contain name= followed later by the key and then a dot, with single quotes doubled so
         * the key stays inside the literal.
         */
        fun nameFilter(name: String?): String {
            return if (TextUtils.isEmpty(name)) {
                ""
            } else {
                " AND am.body LIKE '%name=%${name!!.replace("'", "''")}%.%'"
            }
        }

        /**
         * Turns a ';'-separated list into ORed LIKE clauses: "pdf;doc" gives " AND ( am.body LIKE
         * '%pdf%' OR am.body LIKE '%doc%' )". An empty segment, as from a trailing ';', yields
         * '%%', which matches any body.
         */
        fun typeFilter(type: String?): String {
            var string = ""
            if (TextUtils.isEmpty(type)) {
                string = ""
            } else {
                string = " AND ("
                for ((i, item) in type!!.split(";").withIndex()) {
                    string += if (i == 0) {
                        " am.body LIKE '%${item.replace("'", "''")}%'"
                    } else {
                        " OR am.body LIKE '%${item.replace("'", "''")}%'"
                    }
                }

                string += " )"
            }

            return string
        }
    }
}
