// Stand-in for the RongCloud IM kit entry (io.rong.imkit.RongIM): records the app key and context given
// at init; no connection is made, the IM service is not rebuilt here.
package io.rong.imkit;

import android.content.Context;

public class RongIM {
    private static Context context;
    private static String appKey;

    public static void init(Context context, String appKey) {
        RongIM.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        RongIM.appKey = appKey;
    }

    public static String getAppKey() {
        return appKey;
    }
}
