package com.obrorio.well_message.event

import android.location.Location

/**
 * 获取到的位置信息
 */
class LocationEvent (val code:Int,val location: Location? = null, val msg:String? = "")
