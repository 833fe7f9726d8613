/*
 * Feeds NetworkState.refreshNetworkType a connected network of a chosen type and subtype through
 * Robolectric's ConnectivityManager shadow, then checks the code it returns. Ethernet must give 1,
 * and a mobile NR subtype must give 4, not the code for 2G. Refreshing must also leave isConnected
 * true.
 */
package app.util

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkStateTest {
    /**
     * Each call replaces the shadow's active network info, so every call stands alone and the last
     * one decides isConnected.
     */
    private fun typeOn(type: Int, subType: Int): Int {
        val context: Context = RuntimeEnvironment.getApplication()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED)
        )
        return NetworkState.refreshNetworkType(context)
    }

    @Test
    fun ethernetIsANetworkAnd5GIsNot2G() {
        assertEquals(1, typeOn(ConnectivityManager.TYPE_ETHERNET, 0))
        assertEquals(4, typeOn(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR))
        assertEquals(true, NetworkState.isConnected)
    }
}
