package com.obrorio.well_message.bean

/**
 * id defaults to -1 rather than null; the other fields default to null.
 */
class SendMessageBean(
    val buddy_id: Int? = null,
    val id: Long = -1,
    val type: String? = null,
    val message: String? = null
) {
}
