package com.obrorio.well_message.event

import com.obrorio.well_message.bean.MessageTableInfo

/**
 * 获取到的消息列表
 */

class GetReadMessageListEvent(val list:List<MessageTableInfo>)
