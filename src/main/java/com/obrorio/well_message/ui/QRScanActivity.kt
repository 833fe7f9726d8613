/*
 * Scan screen that reports back to a JS bridge callback held in the companion. registerCallback
 * stores the callback before launch. The scan result is serialised as a BaseJSBean through Gson,
 * and pressing back sends code 410 instead.
 */
package com.obrorio.well_message.ui

import android.content.Context
import android.content.Intent
import app.util.AppLogger
import com.google.gson.Gson
import com.king.zxing.CaptureActivity
import com.obrorio.well_message.bean.BaseJSBean
import com.smallbuer.jsbridge.core.CallBackFunction

/**
 * 二维码扫描界面
 *
 */
class QRScanActivity : CaptureActivity() {

    /**
     * One bean per activity, reused by both the cancel path and the result path.
     */
    val result = BaseJSBean<String>()

    /**
     * 用户点击返回
     *
     */
    override fun onBackPressed() {
        pendingCallback?.let {
            result.setCode(410)
            result.setMessage("用户取消了")
            it.onCallBack(Gson().toJson(result))
        }
        super.onBackPressed()
    }

    /**
     * 扫描结果处理
     *
     */
    override fun c(result: String?): Boolean {
        AppLogger.d("二维码扫描结果:$result")
        // When no callback is registered, the result is only logged and the activity does not
        // finish here. super.c is called either way, and its value is returned.
        pendingCallback?.let {
            this.result.data = result
            it.onCallBack(Gson().toJson(this.result))
            finish()
        }
        return super.c(result)
    }

    /**
     * 发起扫描二维码
     *
     */
    companion object Launcher {
        /**
         * Stays set after a result is delivered; only registerCallback replaces it.
         */
        var pendingCallback: CallBackFunction? = null

        fun launch(context: Context) {
            context.startActivity(Intent(context, QRScanActivity::class.java))
        }

        fun registerCallback(function: CallBackFunction?) {
            pendingCallback = function
        }
    }

}
