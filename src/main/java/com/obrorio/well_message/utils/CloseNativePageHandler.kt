/*
 * Handles a close-native-page bridge call by logging its data and posting the plain string
 * "close-native-page" on the default EventBus.
 */
package com.obrorio.well_message.utils

import android.content.Context
import app.util.AppLogger
import com.smallbuer.jsbridge.core.BridgeHandler
import com.smallbuer.jsbridge.core.CallBackFunction
import org.greenrobot.eventbus.EventBus

/**
 * 关闭原生页面
 */
class CloseNativePageHandler : BridgeHandler() {
    override fun handler(context: Context?, data: String?, function: CallBackFunction) {
        AppLogger.Logger2.log("close-native-page :$data")
        // The event is a String, so EventBus delivers it only to subscribers taking String or a
        // supertype; function is never called back.
        EventBus.getDefault().post("close-native-page")

    }
}
