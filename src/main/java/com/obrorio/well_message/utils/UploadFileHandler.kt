/*
 * Starts a file upload requested by the page. Once storage read and write permissions are granted
 * on the top activity, an IO coroutine parses data into a FileBean and asks FileUploadTask for an
 * upload slot. It answers the callback once, with either code 400 or the bean carrying its new id.
 * It then uploads the file, posting a progress event on EventBus for each report. Denied
 * permission shows a dialog instead.
 */
package com.obrorio.well_message.utils

import android.Manifest
import app.im.task.FileUploadTask
import app.util.ActivityStack
import app.util.AppLogger
import app.util.PermissionDialog
import com.luck.picture.lib.permissions.RxPermissions
import com.smallbuer.jsbridge.core.BridgeHandler
import com.smallbuer.jsbridge.core.CallBackFunction
import com.obrorio.well_message.bean.BaseJSBean
import com.obrorio.well_message.bean.FileBean
import com.obrorio.well_message.event.MessageProgressChangedEvent
import org.greenrobot.eventbus.EventBus
import o.a.b.a.a0.c.t.a
import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 上传文件
 */
class UploadFileHandler(private val handler: JSActionHandler) : BridgeHandler() {
    override fun handler(context: Context?, data: String?, function: CallBackFunction) {
        AppLogger.Logger2.log("start-upload-file :$data")
        val activity = ActivityStack.topActivity
        // With no top activity nothing happens and the callback is never answered.
        if (activity != null) {
            val permissions = RxPermissions(activity)
            permissions.request(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE

            )
                .subscribe { aBoolean: Boolean ->
                    if (aBoolean) {
                        // A new scope per request with no lifecycle binding, so finishing the
                        // activity does not cancel the upload.
                        CoroutineScope(Dispatchers.IO).launch {
                            val bean = handler.gson.fromJson(
                                data,
                                FileBean::class.java
                            )
                            // The non-null assertion throws when the service has no connected
                            // session, ending the coroutine without answering the callback.
                            val task = FileUploadTask(
                                handler.service.connectedSession!!.f(
                                    a::class.java
                                )
                            )
                            val slot =task.requestUploadSlot(
                                "application/octet-stream",
                                bean.getPath()!!
                            )
                            // A null slot answers code 400 with no data and skips the upload
                            // entirely.
                            if (slot == null) {
                                withContext(Dispatchers.Main) {
                                    function.onCallBack(handler.gson.toJson(BaseJSBean<FileBean>().apply { setCode(400) }))
                                }
                                return@launch
                            }
                            // The id is the last path segment of the slot value and is reused as
                            // the id of every progress event.
                            bean.setId(handler.lastPathSegment(slot.c()))
                            // This success reply comes before the transfer begins, so the upload
                            // outcome is visible only through progress events.
                            withContext(Dispatchers.Main) {
                                val jsBean: BaseJSBean<FileBean> = BaseJSBean()
                                jsBean.setData(bean)
                                function.onCallBack(handler.gson.toJson(jsBean))
                            }
                            task.uploadFile(
                                slot, "application/octet-stream", File(
                                    bean.getPath()
                                )
                            ) { finished: Long, total: Long, done: Boolean ->
                                val event = MessageProgressChangedEvent()
                                event.setId(bean.getId())
                                // The done flag is not forwarded; listeners get only the finished
                                // and total counts, with a null message id.
                                event.setMessage_id(null)
                                event.setSize(total)
                                event.setFinished(finished)
                                EventBus.getDefault().post(event)
                            }
                        }
                    } else {
                        // Denied permission shows the read/write permission dialog, handing it
                        // function.
                        PermissionDialog.showPermissionDialog("读写", function)
                    }
                }
        }
    }
}
