package com.obrorio.well_message.event

/**
 * User profile changed
 */
class UserProfileChangeEvent
