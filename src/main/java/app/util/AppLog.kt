package app.util

import android.util.Log

/**
 * The app's log. Every form the callers use writes one line to Logcat under its tag.
 */
open class AppLog {
    fun log(msg: String?) = write(Log.INFO, TAG, msg)
    fun log(tag: String?, msg: String?) = write(Log.INFO, tag, msg)
    fun logWithTag(tag: String?, msg: String?) = write(Log.INFO, tag, msg)
    fun print(msg: String?) = write(Log.INFO, TAG, msg)
    fun d(msg: String?) = write(Log.DEBUG, TAG, msg)
    fun d(tag: String?, msg: String?) = write(Log.DEBUG, tag, msg)
    fun debug(msg: String?) = write(Log.DEBUG, TAG, msg)
    fun debug(tag: String?, msg: String?) = write(Log.DEBUG, tag, msg)
    fun i(tag: String?, msg: String?) = write(Log.INFO, tag, msg)
    fun info(msg: String?) = write(Log.INFO, TAG, msg)
    fun info(tag: String?, msg: String?) = write(Log.INFO, tag, msg)
    fun error(msg: String?) = write(Log.ERROR, TAG, msg)

    private fun write(priority: Int, tag: String?, msg: String?) {
        Log.println(priority, tag ?: TAG, msg ?: "null")
        file?.let { runCatching { it.appendText("${tag ?: TAG}: $msg\n") } }
    }

    companion object {
        const val TAG = "WellMessage"
        /** Set by AppLogger.init(); from then on every line is also appended here. */
        @Volatile
        var file: java.io.File? = null
    }
}

object Logger2 : AppLog()
