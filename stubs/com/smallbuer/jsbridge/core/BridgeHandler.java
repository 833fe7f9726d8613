// Stands in for the JS bridge library's com.smallbuer.jsbridge.core.BridgeHandler: the native
// side of one named page call; data is the page's data text, function answers the page.
package com.smallbuer.jsbridge.core;

import android.content.Context;

public abstract class BridgeHandler {
    public abstract void handler(Context context, String data, CallBackFunction function);
}
