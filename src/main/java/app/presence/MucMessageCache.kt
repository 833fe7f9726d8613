/*
 * Holds group chat messages by id until a flush. For each cached message whose sender string
 * resolves to a room through RoomDao, the flush posts a groupchat SDMessageReceivedEvent carrying
 * only that room's id. It then logs the count and empties the map.
 */
package app.presence

import app.database.RoomDao
import app.util.AppLogger
import com.obrorio.well_message.event.SDMessageReceivedEvent
import org.greenrobot.eventbus.EventBus
import o.a.b.a.a0.d.b

/**
 * 群组消息缓存管理
 */
object MucMessageCache {

    /**
     * Keyed by message id, so every message cached during a sync is announced.
     */
    val pendingMessages = HashMap<String, b>()

    /**
     * 添加消息到暂存区
     */
    fun addPendingMessage(messageId: String, msg: b) {
        // A repeated id replaces the earlier message, so that message produces one event.
        pendingMessages[messageId] = msg
    }

    /**
     * 处理缓存中的暂存消息
     */
    fun flushPendingMessages() {
        for (messageId in pendingMessages.keys) {
            val message = pendingMessages[messageId]
            val from = message!!.C().b().toString()
            val room = RoomDao.getRoomByJid(from)
            // A message whose room is not found produces no event, yet it is still counted in the
            // log and dropped.
            if (room != null) {
                val event = SDMessageReceivedEvent(
                    room.id,
                    "groupchat"
                )
                EventBus.getDefault().post(event)
            }
        }
        AppLogger.log("处理缓存消息" + pendingMessages.size + "条")
        // Clearing after the loop, not inside it, avoids changing the map while its keys are being
        // iterated.
        pendingMessages.clear()
    }
}
