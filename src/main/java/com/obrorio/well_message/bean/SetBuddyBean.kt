package com.obrorio.well_message.bean

class SetBuddyBean {
    var buddy_id: Int? = null
    var type: String? = null
    var tags: String? = null
    var is_star: Int? = null
    var is_top: Int? = null
    /**
     * star and top only read is_star and is_top; they hold no separate state.
     */
    val star: Int?
        get() = is_star
    val top: Int?
        get() = is_top
    var is_deleted: Int? = null
    var is_clean: Int? = null

    /**
     * Lists stored fields only, leaving out the derived star and top.
     */
    override fun toString(): String {
        return "SetBuddyBean(buddy_id=$buddy_id, type=$type, tags=$tags, is_star=$is_star, is_top=$is_top, is_deleted=$is_deleted, is_clean=$is_clean)"
    }



}
