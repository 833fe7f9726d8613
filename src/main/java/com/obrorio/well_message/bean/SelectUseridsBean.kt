package com.obrorio.well_message.bean

/**
 * The list itself is non-null, but its entries may be null.
 */
class SelectUseridsBean(val user_ids: ArrayList<String?>) {
    @JvmName("userIdsOf") fun getUser_ids() = user_ids
}
