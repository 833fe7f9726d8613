// Stands in for the JS bridge library's com.smallbuer.jsbridge.core.CallBackFunction: a handler's
// answer to the page (see BridgeTiny for the protocol).
package com.smallbuer.jsbridge.core;

public interface CallBackFunction {
    void onCallBack(String data);
}
