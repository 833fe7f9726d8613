// Stand-in for ZXingLite's LogUtils, called under its obfuscated name g.g.a.q.b: b(msg) logs at debug level.
package g.g.a.q;

import android.util.Log;

public class b {
    public static void b(String msg) {
        Log.d("ZXingLite", msg == null ? "null" : msg);
    }
}
