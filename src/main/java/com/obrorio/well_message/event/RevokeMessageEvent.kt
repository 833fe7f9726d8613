/*
 * Event carrying the Long id of a message to revoke.
 */
package com.obrorio.well_message.event

class RevokeMessageEvent(val id:Long)
