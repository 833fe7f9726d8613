package com.obrorio.well_message.event

/**
 * 通讯录变化
 *
 */

class AppBuddyChangeEvent(val maxTime:String)
