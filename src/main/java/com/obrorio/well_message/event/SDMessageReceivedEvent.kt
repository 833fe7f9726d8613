/*
 * Event with a message id, type and ignoreCount flag; the idOf and typeOf JVM names keep the extra
 * getters from clashing with the property getters.
 */
package com.obrorio.well_message.event

class SDMessageReceivedEvent(
    val id: Int,
    val type: String,
    val ignoreCount: Boolean = false
) {
    @JvmName("idOf") fun getId() = id
    @JvmName("typeOf") fun getType() = type
}
