/*
 * Carries an optional longitude and latitude pair; as a plain class, it compares by reference.
 */
package com.obrorio.well_message.bean

class LocationBean(
    val longitude: Double?,
    val latitude: Double?
)
