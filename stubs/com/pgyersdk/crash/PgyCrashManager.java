// Stand-in for the Pgyer crash reporter (com.pgyersdk.crash.PgyCrashManager). The Pgyer server is not
// rebuilt here: a reported exception is written to the log (once registered) and sent nowhere.
package com.pgyersdk.crash;

import android.util.Log;

public class PgyCrashManager {
    private static boolean registered;

    public static void register() {
        registered = true;
    }

    public static void reportCaughtException(Exception e) {
        if (registered) Log.e("PgyCrashManager", "caught exception", e);
    }
}
