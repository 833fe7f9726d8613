/*
 * Enumerates fixed channels, each paired with a short lowercase string code.
 */
package app.util

enum class Channel(val channel: String) {
    HYMN("hymn"),
    C_F("cf"),
    HY("hy"),
    YLK("ylk"),
    SDDZ("sddz"),
    ZFYZK("zfyzk"),
    SELF("self")
}
