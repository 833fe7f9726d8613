package com.obrorio.well_message.bean

/**
 *TAB的类型
 * MESSAGE 消息
 * WORKBENCH  工作台
 * CONTACTS 通讯录
 * MINE  我的
 */
enum class HomeTabEnum(val type: String) {
    /**
     * Each type is the route path of that tab.
     */
    REPORT("/well-report"), CONTACTS("/main/contact"), WORKBENCH("/main/work/work-table"), MINE("/main/my"), MESSAGE("/main/message")
}
