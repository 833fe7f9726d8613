/*
 * Mutable plain class; subject, avatar, isDelete and createTime accept null.
 */
package com.obrorio.well_message.bean

class MucBean(
    var id: Int,
    var name: String,
    var jid: String,
    var subject: String?,
    var avatar: String?,
    var isDelete: Int?,
    var createTime: String?,
)
