package com.obrorio.well_message.event

/**
 * App进入后台
 */
class RunBackgroundEvent
