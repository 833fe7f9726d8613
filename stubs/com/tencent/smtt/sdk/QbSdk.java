// Stands in for the X5 WebView SDK's com.tencent.smtt.sdk.QbSdk. There is no X5 core here: the
// settings are kept, and initX5Environment reports at once that the core init finished and that
// the system WebView (not X5) is used, i.e. onViewInitFinished(false).
package com.tencent.smtt.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class QbSdk {
    private static final Map<String, Object> settings = new HashMap<>();

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    private QbSdk() {
    }

    public static void initTbsSettings(Map<String, Object> map) {
        synchronized (settings) {
            if (map != null) settings.putAll(map);
        }
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        if (callback == null) return;
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }
}
