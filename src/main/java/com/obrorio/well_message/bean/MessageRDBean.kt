/*
 * Immutable data class whose equals and hashCode cover all five fields, id included.
 */
package com.obrorio.well_message.bean

data class MessageRDBean(

    val id: Int,

    val serId: String,
    val userId: String,
    val rdType: String,
    val body: String
)
