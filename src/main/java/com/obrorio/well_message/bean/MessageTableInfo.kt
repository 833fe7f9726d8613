/*
 * Immutable data class; senderId and serverID may be null.
 */
package com.obrorio.well_message.bean

data class MessageTableInfo(
    val id: Long,
    val buddyID: String,
    val ownerID: String,
    val senderId: String?,
    val serverID: String?
) {
    /**
     * Given a JVM name so it does not clash with the id property's getId getter.
     */
    @JvmName("idOf") fun getId() = id
}
