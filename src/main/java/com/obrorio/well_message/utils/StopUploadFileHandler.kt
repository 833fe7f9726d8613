/*
 * Handles a stop-upload-file bridge call by only logging its data; no upload is touched and the
 * callback is never invoked.
 */
package com.obrorio.well_message.utils

import android.content.Context
import app.util.AppLogger
import com.smallbuer.jsbridge.core.BridgeHandler
import com.smallbuer.jsbridge.core.CallBackFunction

/**
 * 停止上传文件
 */
class StopUploadFileHandler : BridgeHandler() {
    override fun handler(context: Context?, data: String?, function: CallBackFunction) {
        AppLogger.Logger2.log("stop-upload-file :$data")
    }
}
