/*
 * Event carrying presence beans keyed first by an Int, then by String.
 */
package com.obrorio.well_message.event

import com.obrorio.well_message.bean.UserPresenceBean

import java.util.HashMap

class PushPresenceEvent(
    val map: HashMap<Int, HashMap<String, UserPresenceBean>>
)
