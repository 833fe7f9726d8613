// Stands in for the X5 SDK's com.tencent.smtt.sdk.ValueCallback: the framework's
// android.webkit.ValueCallback under X5's name, so it can be handed to WebView.evaluateJavascript.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
