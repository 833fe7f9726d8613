/*
 * Ties each permission kind to its string key; RECORD_AUDIO maps to "record_audio".
 */
package com.obrorio.well_message.bean

enum class PermissionTypeEnum(val type: String) {
    RECORD_AUDIO("record_audio")
}
