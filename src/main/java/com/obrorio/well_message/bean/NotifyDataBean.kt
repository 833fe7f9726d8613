/*
 * Data class of three nullable strings, compared by value across all of them.
 */
package com.obrorio.well_message.bean

data class NotifyDataBean(
    val key: String?,
    val category: String?,
    val content: String?
)
