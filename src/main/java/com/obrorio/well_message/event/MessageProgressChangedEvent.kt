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
    // Java-style setters UploadFileHandler calls
    @JvmName("putId") fun setId(v: String?) { id = v }
    @JvmName("putMessageId") fun setMessage_id(v: Long?) { message_id = v }
    @JvmName("putSize") fun setSize(v: Long?) { size = v }
    @JvmName("putFinished") fun setFinished(v: Long?) { finished = v }

    override fun toString(): String {
        return "MessageProgressChangedEvent(message_id=$message_id, id=$id, finished=$finished, size=$size)"
    }
}
