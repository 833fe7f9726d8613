/*
 * Sorts the device into brand families by the lower-cased Build.BRAND, or by MANUFACTURER when
 * BRAND is null; each check matches a fixed set of names that includes sub-brands.
 */
package app.util

import android.os.Build

/**
 * Phone brands on which the message service shows no foreground notice.
 */
class BrandChecker private constructor(private val brand: String) {
    fun isHuawei() = brand == "huawei" || brand == "honor"
    fun isXiaomi() = brand == "xiaomi" || brand == "redmi"
    fun isOppo() = brand == "oppo" || brand == "realme" || brand == "oneplus"
    fun isVivo() = brand == "vivo" || brand == "iqoo"
    fun isMeizu() = brand == "meizu"

    companion object {
        /**
         * A new checker on every read; null only when both fields are null.
         */
        val instance: BrandChecker? get() = (Build.BRAND ?: Build.MANUFACTURER)?.let { BrandChecker(it.lowercase()) }
    }
}
