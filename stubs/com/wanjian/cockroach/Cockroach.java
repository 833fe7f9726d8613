// Stand-in for the Cockroach crash guard (com.wanjian.cockroach.Cockroach), kept minimal: install()
// sets the default uncaught-exception handler. Another thread's exception goes to
// onUncaughtExceptionHappened and the process lives on; an exception that ends the main looper's
// thread goes to onBandageExceptionHappened, then onMayBeBlackScreen, since that thread draws the screen.
// (The guard's trick of re-entering Looper.loop() on the main thread is left out.)
package com.wanjian.cockroach;

import android.content.Context;
import android.os.Looper;

public final class Cockroach {
    private static ExceptionHandler handler;

    private Cockroach() {
    }

    public static synchronized void install(Context context, ExceptionHandler exceptionHandler) {
        handler = exceptionHandler;
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            ExceptionHandler h = handler;
            if (h == null) return;
            if (thread == Looper.getMainLooper().getThread()) {
                h.onBandageExceptionHappened(throwable);
                h.onMayBeBlackScreen(throwable);
            } else {
                h.onUncaughtExceptionHappened(thread, throwable);
            }
        });
    }
}
