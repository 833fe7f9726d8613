/*
 * Data class of two nullable strings, compared by value on both.
 */
package com.obrorio.well_message.bean

data class NotificationExtrasBean(

    val buddyId: String?,
    val type: String?
)
