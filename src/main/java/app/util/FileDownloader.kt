/*
 * Fetches a file attachment from the server's upload endpoint unless its local path already
 * exists, then records where the file landed. download() either answers the JS bridge callback
 * asynchronously or, when no callback is given, blocks the calling thread on a latch until the
 * download completes or fails. Progress and completion are posted as MessageProgressChangedEvent
 * on EventBus. On completion the saved path is written back into the shared FileBean, the stored
 * message body and, for user files, the cached avatar profile.
 */
package app.util

import android.text.TextUtils
import app.database.MessageDBManager
import app.database.UserStore
import app.download.DownloadListener
import app.download.Downloader
import app.presence.FileMessageCodec
import com.google.gson.Gson
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.FileBean
import com.obrorio.well_message.event.MessageProgressChangedEvent
import com.smallbuer.jsbridge.core.CallBackFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Holds one FileBean that download() mutates in place; the same instance is returned to the caller
 * and serialized into the callback result.
 */
class FileDownloader(
    val file: FileBean,
    val gson: Gson,
    val callBack: CallBackFunction?
) {
    fun download(): FileBean {
        val baseBean = BaseJSBean<FileBean>()
        // A non-empty path that points at an existing file short-circuits: the callback gets the
        // bean unchanged and nothing is fetched.
        if (!TextUtils.isEmpty(file.path) && File(file.path!!).exists()) {
            baseBean.data = file
            callBack?.onCallBack(gson.toJson(baseBean))
            return file
        }
        val baseUrl = "${AppConfig.instance.protocol}${AppConfig.instance.host}:8028/upload/"
        // URLEncoder does form encoding, so a name such as "my report.pdf" becomes
        // "my+report.pdf"; a null name gives an empty last segment.
        val url = baseUrl + file.id + "/" + java.net.URLEncoder.encode(file.name ?: "", "UTF-8")
        // The latch is counted down and awaited only when callBack is null, so in callback mode
        // download() returns straight away while file.path is still unset.
        val latch = CountDownLatch(1)
        CoroutineScope(Dispatchers.IO).launch {
            Downloader.downloadResumable(
                url,
                file.size ?: 0L,
                file.name ?: "",
                object : DownloadListener {
                    private var lastReportTime = 0L
                    override fun onProgress(progress: Long) {
                        val now = System.currentTimeMillis()
                        // report progress at most once every 500 ms
                        if (now - lastReportTime > 500) {
                            // Zero progress is dropped before lastReportTime is updated, so it
                            // does not use up the 500 ms window; since lastReportTime starts at 0,
                            // the first non-zero report always posts.
                            if (progress == 0L) return
                            val event = MessageProgressChangedEvent().apply {
                                id = file.id
                                message_id = file.message_id
                                size = file.size
                                finished = progress
                            }
                            EventBus.getDefault().post(event)
                            lastReportTime = now
                        }
                    }

                    override fun onComplete(downloadFile: File) {
                        val path = downloadFile.absolutePath
                        // Writes the path onto the shared bean, which is the same object that
                        // download() returned.
                        this@FileDownloader.file.path = path
                        baseBean.data = this@FileDownloader.file
                        // Thumbnail generation runs before the message update below, which copies
                        // file.thumb_path into the stored body.
                        if (FileIntentFactory.isVideo(path))
                            FileHandler.generateThumb(this@FileDownloader.file)

                        if (this@FileDownloader.file.message_id != null) {
                            // 更新数据库
                            val message =
                                MessageDBManager.getMessageBean(this@FileDownloader.file.message_id!!.toLong())
                            if (message != null) {
                                // The stored body is decoded, patched with path, thumb_path and
                                // length, and re-encoded, so the other fields of the database copy
                                // are kept.
                                val fileBean = FileMessageCodec.parseFileBean(message.body!!)
                                fileBean.path = path
                                fileBean.thumb_path = this@FileDownloader.file.thumb_path
                                fileBean.length = this@FileDownloader.file.length
                                MessageDBManager.updateMessageBody(
                                    this@FileDownloader.file.message_id!!.toLong(),
                                    FileMessageCodec.toElement(fileBean).k()
                                )
                            }
                            baseBean.data = this@FileDownloader.file
                            val event = MessageProgressChangedEvent().apply {
                                id = file.id
                                message_id = file.message_id
                                size = file.size
                                // finished equals size so listeners see the transfer as complete,
                                // even if the last throttled progress post was skipped.
                                finished = file.size
                            }
                            EventBus.getDefault().post(event)
                        }

                        val uid = this@FileDownloader.file.user_id
                        if (uid != null) {
                            val uidLong = uid.toLong()
                            val profile = UserStore.getProfileById(uidLong.toInt())
                            if (profile != null) {
                                profile.avatar?.path = path
                                UserStore.updateAvatar(uidLong, gson.toJson(profile.avatar))
                                // For a user's file the callback carries the updated avatar
                                // instead of the FileBean, unless usage is "report" below.
                                baseBean.data = profile.avatar
                            }
                            // The profile cache entry is evicted whether or not a profile was
                            // found.
                            UserStore.evictProfile(uidLong.toString())
                        }
                        callBack?.let {
                            if (this@FileDownloader.file.usage == "report")
                                baseBean.data = this@FileDownloader.file
                            it.onCallBack(gson.toJson(baseBean))
                        }
                        // Releases a caller blocked in download(); without this, the no-callback
                        // mode would wait forever after a successful download.
                        if (callBack == null) latch.countDown()
                    }

                    override fun onError() {
                        // Failure is reported as code 405 in the same JSON envelope.
                        baseBean.code = 405
                        callBack?.onCallBack(gson.toJson(baseBean))
                        if (callBack == null) latch.countDown()
                    }

                })
        }
        // without a callback the caller blocks until the download has finished
        if (callBack == null) latch.await()
        return file
    }
}
