/*
 * Classifies the active connection into one code stored in networkType: 0 means none, 1 means
 * Wi-Fi or Ethernet, and 2, 3 or 4 mean the mobile generation. isConnected derives from that code.
 * refreshNetworkType recomputes the code from ConnectivityManager and, for mobile networks, from
 * the subtype and TelephonyManager roaming state. Each refresh then logs the result and posts a
 * NetStateChangeEvent on the default EventBus.
 */
package app.util

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.obrorio.well_message.event.NetStateChangeEvent
import org.greenrobot.eventbus.EventBus

object NetworkState {
    var networkType: Int = 0;
    /**
     * Any nonzero code counts as connected.
     */
    val isConnected get() = networkType != 0
    val instance get() = this
    /**
     * Both JvmName annotations avoid JVM signature clashes with the getters the properties already
     * generate.
     */
    @JvmName("networkType")
    fun getNetworkType() = networkType
    @JvmName("connected")
    fun isConnected() = isConnected

    fun refreshNetworkType(context: Context): Int {
        // Reset first, so having no active network, or a transport other than Wi-Fi, Ethernet or
        // mobile, leaves the code at 0.
        networkType = 0
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        if (networkInfo != null) {
            // WIFI
            if (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_ETHERNET) {
                networkType = 1
            } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                // 2G/3G/4G
                val networkSubType = networkInfo.subtype
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // Mobile subtypes not listed below, including unknown ones, fall to 2.
                networkType = when (networkSubType) {
                    // 4G
                    TelephonyManager.NETWORK_TYPE_NR -> 4
                    // LTE while roaming is downgraded to 2 instead of 4.
                    TelephonyManager.NETWORK_TYPE_LTE -> if (telephonyManager.isNetworkRoaming) {
                    2
                } else {
                    4
                }
                    // 3G
                    TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPAP,
                    TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSDPA,// 联通3G WCDMA网络
                    TelephonyManager.NETWORK_TYPE_UMTS -> 3
                    // 2G
                    TelephonyManager.NETWORK_TYPE_EDGE, //移动和联通2G
                    TelephonyManager.NETWORK_TYPE_GPRS, // 移动和联通2G
                    TelephonyManager.NETWORK_TYPE_1xRTT -> 2 // 电信2G
                    TelephonyManager.NETWORK_TYPE_CDMA -> { //电信2G
                        // 读取漫游状态，但不影响结果
                        telephonyManager.isNetworkRoaming
                        2
                    }
                    TelephonyManager.NETWORK_TYPE_EVDO_0 //电信3G
                    -> if (telephonyManager.isNetworkRoaming) {
                    // 如果当前是在漫游中,将3G网络归为2G
                    2
                } else {
                    3
                }
                    else -> 2
                }
            }
        }
        Logger2.log("当前网络: $networkType :没有网络-0：WIFI网络1：4G网络-4：3G网络-3：2G网络-2")
        // Posted on every refresh, so subscribers receive an event even when the code has not
        // changed.
        EventBus.getDefault().post(NetStateChangeEvent(networkType, isConnected))
        return networkType
    }

}
