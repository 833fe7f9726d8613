package com.obrorio.well_message.bean

class AppBuddyBean(
    val isTop: Int?, //-是否置顶
    val isStar: Int?, //-是否标记
    val ownerId: Int, //-所属用户id
    val buddyId: Int, //-好友标识，(用户id：user_id，群聊的标识：conversation_id,会议：meeting_id)
    val buddyType: String, //-好友类型 user/group/meeting
    val isDelete: Int, //-是否删除
    val updateTime: String? = null,
    val isClean: Int, //-是否已经清理
    val deletedTime: String? = null,
    val cleanTime: String? = null
) {
    /**
     * A non-String argument falls back to identity equality.
     */
    override fun equals(other: Any?): Boolean {
        if (other is String) {
            val sum = ownerId + buddyId
            // a String never equals the Int sum, so this branch yields false
            return (other as Any?) == sum
        }
        return super.equals(other)
    }

    /**
     * Prints the sum of the two ids, e.g. ownerId 3 and buddyId 5 give "8".
     */
    override fun toString(): String {
        return "${ownerId + buddyId}"
    }
}
