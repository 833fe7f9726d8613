package app.util

import android.os.Build

/**
 * Phone brands on which the message service shows no foreground notice.
 */
class BrandChecker private constructor(private val brand: String) {
    fun isOne() = brand == "huawei" || brand == "honor"
    fun isTwo() = brand == "xiaomi" || brand == "redmi"
    fun isThree() = brand == "oppo" || brand == "realme" || brand == "oneplus"
    fun isFour() = brand == "vivo" || brand == "iqoo"
    fun isFive() = brand == "meizu"

    companion object {
        val instance: BrandChecker? get() = (Build.BRAND ?: Build.MANUFACTURER)?.let { BrandChecker(it.lowercase()) }
    }
}
