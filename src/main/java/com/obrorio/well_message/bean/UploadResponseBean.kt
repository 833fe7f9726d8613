package com.obrorio.well_message.bean

/**
 * Both property names are capitalised and neither may be null; Data holds strings.
 */
data class UploadResponseBean(
    val Data: List<String>,
    val Message: String
)
