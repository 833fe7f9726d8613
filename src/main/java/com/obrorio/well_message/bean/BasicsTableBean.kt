/*
 * Table name paired with rows, each mapping column to value.
 */
package com.obrorio.well_message.bean

class BasicsTableBean {
    /**
     * 表名
     */
    var tableName: String? = null

    /**
     * 数据
     */
    var dataList: List<Map<String, Any?>>? = null
}
