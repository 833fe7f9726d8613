package com.obrorio.well_message.event

/**
 * buddy正在输入状态
 *
 */

data class ChatStateEvent(val buddy_id:Int, val state:String)
