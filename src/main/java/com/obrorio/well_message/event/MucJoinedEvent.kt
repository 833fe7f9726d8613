package com.obrorio.well_message.event

import o.a.b.a.a0.c.v.e_2
import o.a.b.a.n_2

/**
 * 群加入响应
 */

class MucJoinedEvent(val sessionObject: n_2, val room: e_2, val asNickname: String?)
