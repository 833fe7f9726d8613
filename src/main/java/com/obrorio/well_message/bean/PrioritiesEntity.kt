package com.obrorio.well_message.bean

/**
 * Presence priority sent with each show (OwnPresenceFactory); a livelier show ranks higher.
 */
class PrioritiesEntity {
    var dnd: Int = 1
    var xa: Int = 2
    var away: Int = 3
    var online: Int = 4
    var chat: Int = 5
}
