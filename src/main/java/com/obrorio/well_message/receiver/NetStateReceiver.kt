/*
 * Receiver for connectivity broadcasts, registered with the filter from createIntentFilter, that
 * refreshes NetworkState's network type and logs it.
 */
package com.obrorio.well_message.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import app.util.AppLogger
import app.util.NetworkState

class NetStateReceiver : BroadcastReceiver() {

    /**
     * Per-instance flag: the first broadcast is dropped and every later one is handled.
     */
    var skipFirst = true

    fun createIntentFilter(): IntentFilter {
        return IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (skipFirst) {
            skipFirst = false
            return
        }
        val type = NetworkState.instance.refreshNetworkType(context)
        AppLogger.logger.log("网络改变" + type)
    }
}
