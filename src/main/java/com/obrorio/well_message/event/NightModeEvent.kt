package com.obrorio.well_message.event

/**
 * Notification that the night mode has changed
 *
 * Takes either NIGHT or DAY as the name
 */
class NightModeEvent(var name:String = DAY){
    companion object {
        /**
         * Compare name only against these constants; no other value is checked.
         */
        const val DAY = "day"
        const val NIGHT = "night"
    }
}
