package com.obrorio.well_message.event

/**
 * 重新连接
 */

class ManualConnectEvent( val showLoading: Boolean = false)
