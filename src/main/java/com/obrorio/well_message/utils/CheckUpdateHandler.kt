/*
 * Handles the JS bridge's update-check call: it logs the raw payload and passes the context and
 * callback to an update task, which replies through that callback.
 */
package com.obrorio.well_message.utils

import android.content.Context
import app.util.AppLogger
import app.util.UpdateTask
import com.smallbuer.jsbridge.core.BridgeHandler
import com.smallbuer.jsbridge.core.CallBackFunction

class CheckUpdateHandler : BridgeHandler() {
    override fun handler(context: Context?, data: String?, function: CallBackFunction) {
        AppLogger.log("check-update :$data")
        val task = UpdateTask()
        // The bridge must pass a non-null context, or this line throws before any check starts.
        task.checkUpdate(context!!, function)
    }
}
