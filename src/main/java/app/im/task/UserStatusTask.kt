package app.im.task

import app.presence.PresenceCache
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.UserPresenceBean
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Online status of users as the presence handlers cached it: user id -> {terminal -> presence}.
 * Users with no cached presence are offline and left out.
 */
class UserStatusTask(val jaxmpp: o.a.a.b) : ImTask {
    fun query(call: CallBackFunction, userIds: List<String>) {
        val presence = PresenceCache.getPresenceMap()
        val status = LinkedHashMap<String, Map<String, UserPresenceBean>>()
        for (id in userIds) {
            id.toIntOrNull()?.let { presence[it] }?.let { status[id] = HashMap(it) }
        }
        val bean = BaseJSBean<Map<String, Map<String, UserPresenceBean>>>()
        bean.data = status
        val json = Gson().toJson(bean)
        CoroutineScope(Dispatchers.Main).launch {
            call.onCallBack(json)
        }
    }
}
