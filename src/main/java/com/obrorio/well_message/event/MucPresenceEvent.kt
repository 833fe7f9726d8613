package com.obrorio.well_message.event

import o.a.b.a.a0.d.c_2

/**
 * 群Presence响应
 */

class MucPresenceEvent(val stanza: c_2?)
