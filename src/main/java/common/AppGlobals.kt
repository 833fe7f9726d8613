package common

/**
 * Process-wide values; accessToken is the last token RequestTokenTask received.
 */
object AppGlobals {
    @Volatile
    var accessToken: String? = null
}
