/*
 * Holds one data row as a flat, mutable record whose columns cover accounts, contacts, users,
 * files and messages. Every field is a constructor parameter with a default, so callers can fill
 * any subset by name. Five Int? aliases below delegate to the is_* and isOfflineMsg fields.
 * Reading or writing an alias goes straight to its backing field, so the two names always show the
 * same value.
 */
package com.obrorio.well_message.bean

/**
 * Defaults depend on the column type: Long ids start at -1, nullable String columns at "", and Int
 * flags at null. A null flag therefore stays distinct from a stored 0.
 */
class OldDataBean(
    var id: Long = -1,
    var user_id: Long = -1,
    var corp_id: Long = -1,
    var file_id: Long = -1,

    var account: String? = "",
    var k: String? = "",
    var v: String? = "",

    var user_id_str: String? = "",
    var rel_id: String? = "",
    var rel_type: String? = "",
    var jid: String? = "",
    var mobile: String? = "",
    var email: String? = "",
    var create_user: String? = "",
    var create_time: String? = "",
    var update_user: String? = "",
    var update_time: String? = "",
    var password: String? = "",
    var username: String? = "",


    var is_deleted: Int? = null,
    var is_code: Int? = null,
    var isOfflineMsg: Int? = null,
    var auto_login: Int? = null,
    var remember_me: Int? = null,
    var is_primary: Int? = null,
    var parent_id: Int? = null,
    var sort_order_int: Int? = null,

    var buddy_id: Int? = null,
    var owner_id: Int? = null,
    var level: Int? = null,
    var is_star: Int? = null,
    var is_top: Int? = null,
    var name: String? = "",
    var tags: String? = "",
    var buddy_type: String? = "",
    var department: String? = "",
    var modules: String? = "",
    var avatar: String? = "",
    var tel: String? = "",
    var code: String? = "",
    var gender: String? = "",
    var id_card: String? = "",
    var mobile_bak: String? = "",
    var tel_bak: String? = "",
    var email_bak: String? = "",
    var user_project: String? = "",
    var user_classroom: String? = "",
    var user_major: String? = "",
    var position: String? = "",
    var corp_type: String? = "",
    var corp_code: String? = "",

    var code_path: String? = "",
    var path: String? = "",
    var source_path: String? = "",
    var source_name: String? = "",
    var ext: String? = "",
    var size: String? = "",
    var hash: String? = "",
    var keywork: String? = "",
    var content_type: String? = "",
    var description: String? = "",

    var parent_code: String? = "",
    var server_id: String? = "",
    var sender_id: String? = "",
    var owner_id_str: String? = "",
    var buddy_id_str: String? = "",
    var type: String? = "",
    var send_time: String? = "",
    var subject: String? = "",
    var body: String? = "",
    var status: String? = "",
    var direction: String? = "",
    var read_count: String? = "",
    var date_type: String? = "",
    var msg: String? = "",
    var rd_type: String? = "",
    var reader_ids: String? = "",
    var room_id: String? = "",
    var nickname: String? = "",
    var role: String? = "",
    var sort_order: String? = ""
) {
    // The forms OldDataReader writes (JVM accessor names of is_* and isOfflineMsg)
    @set:JvmName("put_star") var _star by this::is_star
    // @set:JvmName only renames the JVM setter, here to put_top; the getter and the Int? type come
    // from the delegated is_top.
    @set:JvmName("put_top") var _top by this::is_top
    @set:JvmName("put_deleted") var _deleted by this::is_deleted
    @set:JvmName("put_code") var _code by this::is_code
    @set:JvmName("put_primary") var _primary by this::is_primary
    // Unlike the put_ aliases, this setter's name has no underscore, so lookups by name must use
    // putofflineMsg exactly.
    @set:JvmName("putofflineMsg") var offlineMsg by this::isOfflineMsg
}
