package com.obrorio.well_message.event

import o.a.b.a.a0.d.b

/**
 * 群管理消息
 *
 */

class MucAdminEvent(val msg: b)
