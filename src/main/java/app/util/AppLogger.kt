package app.util

/**
 * The app log under the name most callers use; `logger` and `Logger2` are the same log.
 */
object AppLogger : AppLog() {
    val instance get() = this
    @JvmName("instance0")
    fun getInstance() = this
    val logger get() = app.util.Logger2
    val Logger2 get() = app.util.Logger2

    fun init() {
        file = java.io.File(TigaseLog.downloadDir, "log_app.txt").apply { parentFile?.mkdirs() }
        log("AppLogger", "log started, pid ${android.os.Process.myPid()}")
    }
}
