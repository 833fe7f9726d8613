/*
 * Browse request: message id, search key, page size, type.
 */
package com.obrorio.well_message.bean

class FIleBroBean {
    var messageId: Long = 0
    var key: String? = null
    var pageSize = 0
    var type: String? = null //目录（dirs）文件(files)
}
