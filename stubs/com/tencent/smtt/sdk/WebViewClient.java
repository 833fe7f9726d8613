// Stands in for the X5 SDK's com.tencent.smtt.sdk.WebViewClient: the page-load callbacks the
// framework's WebViewClient gives, with X5's WebView as the view (see WebView.setWebViewClient).
package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

public class WebViewClient {
    /** Default: the WebView loads the URL itself. */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
