package com.obrorio.well_message.event

/**
 * App进入前台
 */
class RunForegroundEvent
