/*
 * Estimates the current server time from one server reading plus the SystemClock.elapsedRealtime
 * time that has passed since that reading was taken. requestServerTime records a start time and
 * passes it to a ServerTimeCallback. When a result arrives, the callback computes half the round
 * trip. It accepts the reading if nothing is synced yet or if this trip is no slower than the best
 * one so far. An accepted reading is stored in memory and in Hawk. estimateServerTime uses the
 * in-memory pair, or the Hawk pair before any sync in this process, and returns null when neither
 * can be used.
 */
package app.presence

import android.os.SystemClock
import app.util.DateUtil
import g.g.a.q.b
import com.orhanobut.hawk.Hawk
import java.math.BigDecimal
import java.util.Date
import o.a.b.a.a0.c.e_2
import o.a.b.a.a0.d.d_2
import o.a.b.a.i_2

/**
 * 服务器时间同步工具类。
 *
 * 此时间由校对时的服务器时间加上机器之后的运行时间推算而来，并非实际的系统时间(可能会稍快/稍慢)。
 */
object ServerTimeSync {

    /**
     * Half the round trip, in milliseconds, of the best accepted response. It stays null until the
     * first result arrives.
     */
    private var delay: Long? = null //请求往返耗时的一半，保留较小的一次
    @Volatile
    private var serverTime: Long? = null  //基准服务器时间
    /**
     * Always written together with serverTime in d, so the pair describes the same moment.
     */
    @Volatile
    private var elapsedBase: Long? = null //取得基准服务器时间时的机器相对时间

    /**
     * 获取经过修正的基准服务器时间(当前机器相对于之前基准时间的运行时间 + 之前的基准时间)
     * 本次运行尚未同步时使用缓存的时间推算
     * return null 则暂时未更新过时间
     */
    fun estimateServerTime(): Long? {
        val local = SystemClock.elapsedRealtime()//毫秒数,从开机到现在的时间，包括CPU处于睡眠(深度睡眠)状态的时间
        if (serverTime==null){
            var cachedServerTime = Hawk.get<Long>("server_time_long")//Long
            val oldLocalTime = Hawk.get<Long>("old_local_time")//Long
            //缓存的机器时间不应晚于当前机器时间，否则期间机器已重启过
            return if (cachedServerTime != null && oldLocalTime <= local){
                // Example: a cached server time of 1,000,000 with a cached elapsed time of 5,000,
                // read at elapsed time 8,000, gives 1,003,000.
                cachedServerTime + (local - oldLocalTime)
            } else {
                null
            }
        }
        // Example: with serverTime 2,000,000, elapsedBase 10,000 and an elapsed time of 10,500
        // now, the result is 2,000,500.
        return serverTime!! + (local - elapsedBase!!)
    }

    /**
     * 发起获取服务器时间的请求
     * @param connection 用于发起请求的连接
     */
    fun requestServerTime(connection: e_2) {
        // The start time is taken here and handed to the callback, so each request measures its
        // own round trip even if several requests overlap.
        val startTime = SystemClock.elapsedRealtime()
        connection.S0(i_2.f(IqRequests.sessionManagerJid), ServerTimeCallback(connection, startTime))

    }

    private class ServerTimeCallback(
        private val connection: e_2,//发起请求的连接
        private val startRunningSystemTime: Long //请求发起时的机器时间
    ) : e_2.a() {

        override fun b(stanza: d_2?, error: o.a.b.a.q.a?) {
            b.b("获取系统时间错误！！$stanza,$error")
            // 尚未同步到时间时重新请求
            if(serverTime==null){
                requestServerTime(connection)
            }
        }

        override fun c() {
            b.b("获取系统时间超时！！")
            // 尚未同步到时间时重新请求
            if (serverTime==null){
                requestServerTime(connection)
            }
        }

        override fun d(xml: String?, timeResult: Date?) {
            if (timeResult != null) {
                val endRunningSystemTime = SystemClock.elapsedRealtime()
                // Rounding mode 4 is ROUND_HALF_UP. A 301 ms round trip gives 150.5, which rounds
                // to 151.
                val time_cost = BigDecimal((endRunningSystemTime - startRunningSystemTime).toString())
                    .divide(BigDecimal("2"), 0, 4).toLong()
                b.b("系统时间:延时$time_cost")
                if (delay == null) {
                    delay = time_cost
                }
                // Example: a first cost of 120 is accepted. A later cost of 80 replaces it, and a
                // later cost of 200 is ignored.
                if (time_cost <= delay!! || serverTime == null) {
                    delay = time_cost
                    elapsedBase = endRunningSystemTime
                    // The one-way delay is added to move the server's timestamp forward to the
                    // moment the response was received.
                    serverTime = timeResult.time + time_cost
                    // This difference is used only to build the message at 97.
                    val err = BigDecimal(System.currentTimeMillis().toString()).subtract(BigDecimal(serverTime.toString()))
                    val diff_time = err.abs().toLong()
                    // Both values are persisted so that a later process can extrapolate before its
                    // own sync, as long as the device has not rebooted.
                    Hawk.put("server_time_long", serverTime)
                    Hawk.put("old_local_time", endRunningSystemTime)
                    val serverNow = estimateServerTime()
                    if (serverNow != null) {
                        b.b("系统时间:${DateUtil.formatTime(serverNow)}:本地时间误差:$diff_time")
                    }
                }
            }
        }
    }
}
