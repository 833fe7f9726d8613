package com.obrorio.well_message.event

/**
 * 删除消息
 *
 */

class DeleteMessageEvent(val ids:List<Long>)
