package com.obrorio.well_message.event

/**
 * 定义消息收到未读消息更新状态
 *
 */

class MessageReadEvent(val map:Map<Long, Int>)
