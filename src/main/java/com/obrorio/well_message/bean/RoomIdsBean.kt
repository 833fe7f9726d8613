package com.obrorio.well_message.bean

/**
 * As a data class, two instances with equal room_id and user_id compare equal.
 */
data class RoomIdsBean(
    val room_id: Long,
    val user_id: Long
)
