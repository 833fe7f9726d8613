/*
 * Online or offline event whose isLogined default is read from UserProfileHolder at construction
 * time.
 */
package com.obrorio.well_message.event

import app.util.UserProfileHolder

/**
 * 上下线的事件
 */
class SDOnlineEvent(
    val isOnline: Boolean,
    val reason: String,
    var isLogined: Boolean = UserProfileHolder.instance.hasUserProfile()
) {
    /**
     * Leaves isLogined out of the text.
     */
    override fun toString(): String {
        return "SDOnlineEvent(isOnline=$isOnline, reason='$reason')"
    }
}
