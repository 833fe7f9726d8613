package com.obrorio.well_message.event

/**
 * 安全管控接入变化
 */

class AqgkStatusEvent
