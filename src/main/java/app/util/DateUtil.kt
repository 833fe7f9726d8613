/*
 * Converts between epoch milliseconds, Date objects and text. Most formatting and parsing goes
 * through one ISO-style pattern kept per thread in a ThreadLocal, with the zone set to UTC and the
 * trailing Z written as a literal. The alias properties and functions at the top only forward to
 * the get* and parse* functions below. parseDate and parseTime report failure with null or -1
 * instead of throwing, while parseTimestamp tries two patterns and then a last fallback whose
 * errors are not caught.
 */
package app.util

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import o.a.b.a.a0.f.a

/**
 * 日期解析与格式化。
 */
object DateUtil {
    /**
     * Holds one SimpleDateFormat per thread, because a SimpleDateFormat instance is not safe to
     * share between threads; getDefaultFormat fills it lazily.
     */
    private val formatCache = ThreadLocal<SimpleDateFormat>()
    val instance get() = this
    @get:JvmName("currentMillis")
    val currentMillis get() = getCurrentMillis()
    @JvmName("currentMillis0")
    fun currentMillis() = getCurrentMillis()
    @get:JvmName("now")
    val now get() = getCurrentMillis()
    @get:JvmName("currentTimeString")
    val currentTimeString get() = getCurrentTimeString()
    val defaultPattern get() = getDefaultFormat()
    fun parseToMillis(dateStr: String?, format: DateFormat) = parseTime(dateStr, format)
    fun toMillis(stamp: String) = parseTimestamp(stamp)
    /**
     * A null date maps to -1, the same sentinel parseTime returns on failure.
     */
    fun getTime(date: Date?): Long = date?.time ?: -1

    /**
     * 毫秒时间戳转换为 [Date]。
     */
    fun toDate(timestamp: Long): Date {
        return Date(timestamp)
    }

    fun formatTime(timestamp: Long, format: DateFormat = getDefaultFormat()): String {
        return format.format(toDate(timestamp))
    }

    /**
     * Any failure, including a null dateStr or text the format cannot read, is printed and becomes
     * a null return.
     */
    fun parseDate(dateStr: String?, format: DateFormat = getDefaultFormat()): Date? {
        try {
            return format.parse(dateStr)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Same as parseDate but yields epoch milliseconds, or -1 when parsing fails.
     */
    fun parseTime(dateStr: String?, format: DateFormat = getDefaultFormat()): Long {
        try {
            return format.parse(dateStr).time
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1
    }

    fun getDefaultFormat(): SimpleDateFormat {
        var sdf = formatCache.get()
        // The first call on a thread builds and caches the format, and later calls reuse it, so
        // any change a caller makes to the returned format persists for that thread.
        if (sdf == null) {
            sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            formatCache.set(sdf)
            // UTC is set so the literal Z matches the zone; for example, timestamp 0 formats with
            // all-zero time fields.
            sdf?.setTimeZone(TimeZone.getTimeZone("UTC"))
        }
        return sdf!!
    }

    fun createDisplayFormat(): SimpleDateFormat {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    }

    fun getNow(): Date = Date()

    fun getCurrentMillis(): Long = System.currentTimeMillis()

    fun getCurrentTimeString(): String = formatTime(getCurrentMillis(), getDefaultFormat())

    /**
     * 解析 Tigase / ISO8601 时间戳。
     */
    fun parseTimestamp(stamp: String): Long {
        try {
            // First attempt uses the default UTC pattern; any failure falls through to the next
            // try.
            return getDefaultFormat().parse(stamp)?.time!!
        } catch (e: Exception) {
        }
        try {
            // Second attempt uses a space-separated pattern read in the device's default time
            // zone, not UTC.
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.getDefault()).parse(stamp)?.time!!
        } catch (e: Exception) {
        }
        // tigase 转换
        val tigaseDate = a().b(stamp)
        val newTime = tigaseDate.time
        // Reached only when both patterns fail; the fallback's time is logged and returned, and
        // exceptions from that call propagate to the caller.
        AppLogger.log("TimeUtils", "时间转换异常！！！tigase 转换$newTime")
        return newTime
    }
}
