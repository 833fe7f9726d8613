// Stand-in for the Cockroach crash guard's handler (com.wanjian.cockroach.ExceptionHandler), which the
// app subclasses.
package com.wanjian.cockroach;

public abstract class ExceptionHandler {
    /** An exception that ended a thread other than the main one. */
    protected abstract void onUncaughtExceptionHappened(Thread thread, Throwable throwable);

    /** An exception thrown on the main thread. */
    protected abstract void onBandageExceptionHappened(Throwable throwable);

    protected abstract void onEnterSafeMode();

    /** The main thread can no longer draw the screen. */
    protected abstract void onMayBeBlackScreen(Throwable e);
}
