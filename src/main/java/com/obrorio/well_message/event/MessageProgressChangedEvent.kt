package com.obrorio.well_message.event

/**
 * 定义进度改变事件
 *
 */

class MessageProgressChangedEvent {
    var message_id: Long? = null
    var id: String? = null
    var finished: Long? = null
    var size: Long? = null
    var error: String? = null

    /**
     * error is left out of this text; every field may be null.
     */
    override fun toString(): String {
        return "MessageProgressChangedEvent(message_id=$message_id, id=$id, finished=$finished, size=$size)"
    }
}
