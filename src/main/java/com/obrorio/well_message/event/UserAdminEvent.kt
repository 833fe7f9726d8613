/*
 * Event with no fields, where the class type alone is the signal.
 */
package com.obrorio.well_message.event

class UserAdminEvent
