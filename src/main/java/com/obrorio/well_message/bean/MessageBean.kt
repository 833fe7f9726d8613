/*
 * Holds one chat message, fills in default sender fields on construction, and lets time() turn
 * create_time into a formatted string.
 */
package com.obrorio.well_message.bean

import android.text.TextUtils
import app.util.DateUtil
import java.text.SimpleDateFormat
import java.util.Locale

class MessageBean constructor(
    val id: Long,
    var create_time: String?,
    var sender_name: String?,
    var type: String?,
    val direction: Int,
    var body: String?,
    val owner_id: Int,
    val buddy_id: Int?,
    val read_count: Int,
    var status: Int?,
    var sender_id: Int?,
    var server_id: String? = null)  {
    init {
        // A missing sender_id becomes buddy_id only when type is chat; any other type, including
        // null, gives -1.
        if (null == sender_id) {
            this.sender_id =
                    if ("chat" != type) -1 else buddy_id
        }
        // An empty or null sender_name is replaced by a fixed display string.
        if (TextUtils.isEmpty(sender_name)) {
            sender_name = "该用户不存在"
        }

    }

    fun time(): String? {
        create_time?.run {
            // Parses the stored value as a timestamp and writes back the yyyy-MM-dd HH:mm:ss form,
            // so create_time itself changes.
            create_time =DateUtil.instance.formatTime(DateUtil.instance.parseTimestamp(this), SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()))
        }
        return create_time
    }

    @JvmName("idOf") fun getId() = id

    override fun toString(): String {
        return "MessageBean(id=$id, create_time=$create_time, sender_name=$sender_name, type=$type, direction=$direction, body=$body, owner_id=$owner_id, buddy_id=$buddy_id, read_count=$read_count, status=$status, sender_id=$sender_id, server_id=$server_id)"
    }
}
