/*
 * Describes one file: its full path, parent directory, size and modification time, together with
 * the device's baseband and system versions.
 */
package com.obrorio.well_message.bean

class DistInfo {
    /**
     *路径
     */
    var fullFile: String? = null

    /**
     *目录
     */
    var parentFile: String? = null

    /**
     *大小
     */
    var length: Long? = null

    /**
     *修改时间
     */
    var updateTime: String? = null

    /**
     *基带版本
     */
    var baseBandVersion: String? = null

    /**
     *系统版本
     */
    var currentVersion: String? = null

    /**
     *文件名
     */
    var fullName: String? = null
}
