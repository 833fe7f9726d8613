/*
 * Shortens a message body for previews, replacing file messages with a bracketed category label
 * and otherwise returning the trimmed text.
 */
package app.util

import android.text.TextUtils
import app.presence.FileMessageCodec

/**
 * 消息内容的短预览。
 */
object MessagePreview {
    val instance get() = this

    fun summarize(type: String, body: String?): String? {
        var body = body
        // Null or empty bodies are returned unchanged, without trimming.
        if (TextUtils.isEmpty(body)) return body
        val inner = body!!.trim()
        // The checks run in order video, image, audio, so the first match decides the label.
        if (inner.startsWith("<file")) {
            val fileBean = FileMessageCodec.parseFileBean(inner)
            body = when {
                FileIntentFactory.isVideo(fileBean.name) -> "[视频]"
                FileIntentFactory.isImage(fileBean.name) -> "[图片]"
                FileIntentFactory.isAudio(fileBean.name) -> "[声音]"
                else -> "[文件]"
            }
            return body
        }
        if (inner.startsWith("<solitaire")) {
            return inner
        }
        return inner
    }
}
