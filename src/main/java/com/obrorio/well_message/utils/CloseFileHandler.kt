/*
 * Handles a close-file bridge call by logging the incoming data and stopping AudioPlayer; the
 * callback function is never invoked.
 */
package com.obrorio.well_message.utils

import android.content.Context
import app.util.AppLogger
import app.util.AudioPlayer
import com.smallbuer.jsbridge.core.BridgeHandler
import com.smallbuer.jsbridge.core.CallBackFunction

/**
 * 关闭文件
 */
class CloseFileHandler : BridgeHandler() {
    override fun handler(context: Context?, data: String?, function: CallBackFunction) {
        AppLogger.Logger2.log("close-file :$data")
        AudioPlayer.stop()
    }
}
