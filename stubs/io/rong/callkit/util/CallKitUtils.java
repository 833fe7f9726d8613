// Stand-in for RongCloud CallKit's helper (io.rong.callkit.util.CallKitUtils): hides the soft keyboard.
package io.rong.callkit.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class CallKitUtils {
    /** Hides the keyboard from view's window, or from the activity's focused view when view is null. */
    public static void closeKeyBoard(Activity activity, View view) {
        View target = view != null ? view : activity.getCurrentFocus();
        if (target == null) target = activity.getWindow().getDecorView();
        IBinder token = target.getWindowToken();
        if (token == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(token, 0);
    }
}
