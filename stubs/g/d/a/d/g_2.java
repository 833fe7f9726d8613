// Stand-in for the JCamera library's ScreenUtils, called under its obfuscated name g.d.a.d.g_2:
// a(ctx) = screen height, b(ctx) = screen width, in pixels.
package g.d.a.d;

import android.content.Context;

public class g_2 {
    public static int a(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int b(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
