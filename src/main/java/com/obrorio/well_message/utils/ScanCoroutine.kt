/*
 * Suspending job that downloads data into the cache with ImageDownloader and passes the result to
 * a.c. It then fills bean and reports it to the page as JSON through the callback.
 */
package com.obrorio.well_message.utils

import android.text.TextUtils
import app.util.ImageDownloader
import com.obrorio.well_message.bean.BaseJSBean
import com.smallbuer.jsbridge.core.CallBackFunction
import g.g.a.q.a
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ScanCoroutine(
    private val handler: JSActionHandler,
    private val data: String,
    private val bean: BaseJSBean<String>,
    private val function: CallBackFunction
) {
    suspend fun run() {
        val image = ImageDownloader().downloadToCache(data, handler.context)
        val ret: String? = a.c(image)
        // A null or empty result sets code 404 and a not-found message on bean, leaving its data
        // unset.
        if (TextUtils.isEmpty(ret)) {
            bean.setCode(404)
            bean.setMessage("没有找到二维码")
        } else {
            bean.setData(ret)
        }
        // The callback always runs on the main thread, whichever dispatcher run was started on.
        withContext(Dispatchers.Main) {
            function.onCallBack(handler.gson.toJson(bean))
        }
    }

}
