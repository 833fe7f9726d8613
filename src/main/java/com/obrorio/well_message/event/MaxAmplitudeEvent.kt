/*
 * Carries a single integer amplitude reading in the volumn field.
 */
package com.obrorio.well_message.event

class MaxAmplitudeEvent (val volumn: Int)
