/*
 * Serializable file record in the server's snake_case shape, with thumbnail id, path and size
 * beside the file's own. usage defaults to "message", and toString renders the record as Gson
 * JSON.
 */
package com.obrorio.well_message.bean

import android.text.TextUtils
import com.google.gson.Gson
import java.io.Serializable
import java.math.BigDecimal

class FileBean : Serializable {
    var user_id: Long? = null
    var message_id: Long? = null
    var size: Long? = null
    var name: String? = null
    var path: String? = null
    var w: Int? = null
    var h: Int? = null
    var usage: String? = USAGE_MESSAGE
    var id: String? = null
    var thumb_id: String? = null
    var thumb_path: String? = null
    var thumb_size: Long? = null
    var is_dir: Boolean? = false
    var read: Long? = null
    var finished: Long? = null

    var length: String? = null
        set(value) {
            if (TextUtils.isEmpty(value)) {
                field = ""
            } else {
                field = BigDecimal(value).setScale(0, BigDecimal.ROUND_DOWN).toString()
            }
        }

    // Java-style forms UploadFileHandler and MainActivity call
    @JvmName("pathOf") fun getPath() = path
    @JvmName("idOf") fun getId() = id
    @JvmName("putId") fun setId(v: String?) { id = v }

    override fun toString() = Gson().toJson(this)

    companion object {
        //服务器返回的usage字段的取值
        const val USAGE_EMOJI = "emoji"
        const val USAGE_MESSAGE = "message"
        const val USAGE_AVATAR = "avatar"
        const val USAGE_THUMB = "thumb"
    }

}
