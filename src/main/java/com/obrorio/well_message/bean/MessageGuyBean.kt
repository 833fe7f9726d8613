/*
 * Describes one conversation row in a message list and normalizes it on construction. A string
 * avatar is decoded into a FileBean, missing top and star flags become 0, and the abstract is
 * rewritten for the row type. Identity rests on id alone, so two rows with the same id count as
 * the same.
 */
package com.obrorio.well_message.bean

import com.google.gson.Gson
import app.util.MessagePreview
import o.a.b.a.a0.f.b

class MessageGuyBean constructor(var id: Int? = null,
                                 var name: String? = null,
                                 var sender_name: String? = null,
                                 var abstract: String? = null,
                                 var new_count: Int? = null,
                                 var last_time: String? = null,
                                 var subject: String? = null,
                                 var is_deleted: Boolean? = false,
                                 var is_top: Int? = null,
                                 var is_star: Int? = null,
                                 var last_message_type: String? = null,
                                 var type: String? = null,
                                 var group_count: Int? = null,
                                 var avatar: Any? = null,
                                 var jid: String? = "",
                                 var inRoom: Int? = null,
                                 var buddy_id:String? = null,
                                 var is_show:Boolean? = true
) {
    init {
        // Only a String avatar is converted, through b.b and then Gson, into a FileBean; any other
        // value is kept as given.
        if (null != avatar && avatar is String) {
            val gson = Gson()
            avatar = gson.fromJson(b.b(avatar as String), FileBean::class.java)

        }
        if (null == is_top) is_top = 0
        if (null == is_star) is_star = 0
        // Runs only when type is non-null; summarize receives the type and the current abstract,
        // which may be null.
        type?.run {
            abstract = MessagePreview.summarize(this, abstract)
        }
    }

    override fun equals(obj: Any?): Boolean {
        //主要是判断id是否相同
        if (obj is MessageGuyBean) {
            return this.id == obj.id
        }
        return super.equals(obj)
    }

    override fun hashCode(): Int = id?.hashCode() ?: 0

    override fun toString(): String {
        return "MessageGuyBean(id=$id, name=$name, sender_name=$sender_name, abstract=$abstract, new_count=$new_count, last_time=$last_time, subject=$subject, is_deleted=$is_deleted, is_top=$is_top, is_star=$is_star, last_message_type=$last_message_type, type=$type, group_count=$group_count, avatar=$avatar, jid=$jid, inRoom=$inRoom, buddy_id=$buddy_id, is_show=$is_show)"
    }
}
