/*
 * Mutable holder made with the no-argument constructor and filled field by field, so every
 * property stays null until assigned.
 */
package com.obrorio.well_message.bean

class MucMemberBean {
    /**
     * Nested FileBean object rather than a string.
     */
    var avatar: FileBean? = null
    var corp: String? = null
    var description: String? = null
    var email: String? = null
    var gender: String? = null
    var id: Int? = null
    var jid: String? = null
    var mobile: String? = null
    var name: String? = null
    var nickname: String? = null
    var position: String? = null
    var role: Int? = null
    /**
     * Kept apart from id; both are nullable Ints.
     */
    var user_id: Int? = null
    var tel: String? = null
}
