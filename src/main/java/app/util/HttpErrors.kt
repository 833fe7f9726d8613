/*
 * Maps HTTP status codes to fixed Chinese error texts held in a SparseArray, and offers a lookup
 * that falls back to a generic message.
 */
package app.util

import android.text.TextUtils
import android.util.SparseArray

/**
 * HTTP 错误码映射。
 */
object HttpErrors {
    val instance get() = this
    private val errorMessages = SparseArray<String?>().apply {
        put(400, "错误的请求")
        put(401, "用户名或密码错误")
        put(403, "禁止")
        put(404, "找不到资源")
        put(405, "不允许的方式")
        put(406, "不接受")
        put(408, "超时")
        put(409, "冲突")
        put(500, "服务器错误")
        put(501, "功能未实现")
        put(503, "服务不可用")
    }

    fun getErrorMessage(errCode: Int): String? {
        return errorMessages.get(errCode)
    }

    fun getErrorMessageOrDefault(errCode: Int): String {
        val msg = getErrorMessage(errCode)
        // Unmapped codes, such as 502, get the generic failure text instead of null.
        return if (TextUtils.isEmpty(msg)) "请求失败" else msg!!
    }
}
