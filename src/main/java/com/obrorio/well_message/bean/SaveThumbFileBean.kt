package com.obrorio.well_message.bean

/**
 * Both fields start as null and stay null until assigned.
 */
class SaveThumbFileBean {
    var data: String? = null
    var file: FileBean? = null
}
