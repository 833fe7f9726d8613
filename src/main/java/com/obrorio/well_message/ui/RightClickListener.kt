/*
 * Right-button listener for JCameraView that only logs the click.
 */
package com.obrorio.well_message.ui

import app.util.AppLogger
import g.d.a.b.b

//jcameraview监听
object RightClickListener : b {
    override fun a() {
        AppLogger.logger.log("右边按钮点击事件")
    }
}
