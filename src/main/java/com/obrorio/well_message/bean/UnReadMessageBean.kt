package com.obrorio.well_message.bean

/**
 * Only unread_count can be reassigned; the ids and the send time are nullable strings.
 */
class UnReadMessageBean(
    var unread_count: Int? = null,
    val buddy_id: String? = null,
    val buddy_type: String? = null,
    val send_time: String? = null,
    val owner_id: String?= null
) {

}
