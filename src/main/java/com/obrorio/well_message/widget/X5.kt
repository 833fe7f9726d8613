/*
 * Sets up an X5 WebView with DOM storage and file access and wires two clients. When a page
 * finishes loading, the bridge script is injected before the host's callback runs, so handlers can
 * be called from then on. When the page asks for files, the chooser callback is kept and the host
 * activity is started for a result; the host must then call onFileChooserResult or
 * onFileChooserCancel, and either one answers the page once and clears the callback. Registering,
 * calling and dispatching go straight to BridgeTiny.
 */
package com.obrorio.well_message.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import com.smallbuer.jsbridge.core.BridgeHandler
import com.smallbuer.jsbridge.core.BridgeTiny
import com.smallbuer.jsbridge.core.OnBridgeCallback
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * The app's page view: an X5 WebView that owns the JS bridge of its page, tells its host when the
 * page has loaded, and hands the page's file chooser to the host activity (request code 66).
 */
class X5 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface PageFinishCallBack {
        fun onPageFinished()
    }

    private val bridgeTiny = BridgeTiny(this)
    private var pageFinishCallBack: PageFinishCallBack? = null
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    init {
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                bridgeTiny.injectJavascript()
                pageFinishCallBack?.onPageFinished()
            }
        })
        setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(view: WebView, filePathCallback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
                // A chooser still open from an earlier request is answered with null first, so
                // that request ends before the new callback replaces it; the view's context must
                // be an Activity or the cast below throws.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback
                (context as Activity).startActivityForResult(params.createIntent(), 66)
                // Returning true tells the WebView that the app will answer through
                // filePathCallback.
                return true
            }
        })
    }

    fun setPageFinishCallBack(callBack: PageFinishCallBack) {
        pageFinishCallBack = callBack
    }

    fun registerHandler(name: String, handler: BridgeHandler) {
        bridgeTiny.registerHandler(name, handler)
    }

    fun callHandler(name: String, data: String?, callback: OnBridgeCallback?) {
        bridgeTiny.callHandler(name, data, callback)
    }

    /** Hands a page message ({handlerName, data, callbackId}) to the bridge, as the page does. */
    fun dispatch(message: String) {
        bridgeTiny.dispatch(message)
    }

    fun onFileChooserResult(data: Intent) {
        // parseResult is always given RESULT_OK here; a cancel goes through onFileChooserCancel
        // instead.
        fileChooserCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(Activity.RESULT_OK, data))
        fileChooserCallback = null
    }

    fun onFileChooserCancel() {
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = null
    }
}
