/*
 * Event carrying a single maxTime value, held as a String.
 */
package com.obrorio.well_message.event

class ReadAdminEvent(val maxTime: String)
