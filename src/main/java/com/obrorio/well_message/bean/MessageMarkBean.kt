/*
 * Immutable holder of five read-only fields; as a plain class, instances compare by reference.
 */
package com.obrorio.well_message.bean

class MessageMarkBean(

    val id: Long,

    val buddy_id: String,

    val owner_id: String,

    val create_time: String,

    val is_top: Long
)
