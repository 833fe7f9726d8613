package com.obrorio.well_message.bean

/**
 * contentType and res are never null and have defaults; the other fields start as null.
 */
class UploadBean(
    var uploader: String? = null,
    var filename: String? = null,
    var filesize: String? = null,
    var domain: String? = null,
    var contentType: String = "application/octet-stream",
    var res: String = "android",

    ) {
}
