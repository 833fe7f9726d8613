package com.obrorio.well_message.bean

/**
 * max_users starts at 0, and name and subject start at null until assigned.
 */
class RoomConfig {
    var max_users = 0
    var name: String? = null
    var subject: String? = null
}
