package com.obrorio.well_message.event

import com.obrorio.well_message.bean.MessageGuyBean

/**
 * 收到MAM同步消息
 */

class MAMMessageEvent(val messageGuyBean: MessageGuyBean?, val list: List<MessageGuyBean>? = null) {
    // MamMessageHandler posts the whole conversation list at once
    constructor(list: List<MessageGuyBean>) : this(null, list)
}
