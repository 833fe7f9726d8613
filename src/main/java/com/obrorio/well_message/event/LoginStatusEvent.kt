package com.obrorio.well_message.event

/**
 * 登录ui变化
 */

class LoginStatusEvent(var login:Boolean = false)
