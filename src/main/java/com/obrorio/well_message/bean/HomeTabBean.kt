package com.obrorio.well_message.bean

/**
 *tab的跳转
 * WORKBENCH  工作台
 * MESSAGE 消息
 * CONTACTS 通讯录
 * MINE  我的
 */
class HomeTabBean(val path: String)
