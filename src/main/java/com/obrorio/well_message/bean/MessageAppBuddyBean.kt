/*
 * Holds per-buddy conversation flags for deleted, top, star and clean, along with their times.
 */
package com.obrorio.well_message.bean

class MessageAppBuddyBean(
        var id: Long? = null,
        var type: String? = null,
        var is_deleted: Int? = null,
        var is_top: Int? = null,
        var is_star: Int? = null,
        var update_time: String? = null,
        var is_clean: Int? = null,
        val deletedTime: String? = null,//已删除的删除时间
        var cleanTime: String? = null
) {
    // Java-style forms XMPPService calls
    @JvmName("isCleanOf") fun is_clean() = is_clean
    /**
     * JvmName keeps these methods apart from the setters Kotlin generates for is_clean and
     * cleanTime.
     */
    @JvmName("putClean") fun set_clean(v: Int?) { is_clean = v }
    @JvmName("putCleanTime") fun setCleanTime(v: String?) { cleanTime = v }
}
