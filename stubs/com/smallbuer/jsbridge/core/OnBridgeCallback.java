// Stands in for the JS bridge library's com.smallbuer.jsbridge.core.OnBridgeCallback: the page's
// answer to a native BridgeTiny.callHandler call.
package com.smallbuer.jsbridge.core;

public interface OnBridgeCallback {
    void onCallBack(String data);
}
