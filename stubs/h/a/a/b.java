// Stand-in for the small overlay-permission helper the app calls under its obfuscated name h.a.a.b:
// a(context) tells whether the app may draw over other apps.
package h.a.a;

import android.content.Context;
import android.provider.Settings;

public class b {
    public static boolean a(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
