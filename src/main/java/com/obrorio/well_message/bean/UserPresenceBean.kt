/*
 * Holds a user's online flag, show value, status text, status time and priority, each with a
 * default.
 */
package com.obrorio.well_message.bean

import o.a.b.a.a0.d.c_2

data class UserPresenceBean (var is_online: Boolean = false,
                             var show: c_2.a = c_2.a.online,
                             var status: String? = "",
                             var status_time: String? = "",
                             var priority: Int = 0)
