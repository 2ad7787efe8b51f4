/*
 * A singleton that, once init has run, is the process-wide handler for uncaught exceptions and
 * forwards each one to the handler that was installed before it.
 */
package com.solnevan.android.common;

import android.content.Context;

import com.solnevan.android.utils.GoogleAnalyticsUtil;

/** Reports an uncaught exception to analytics, then hands it on to the default handler. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The previous handler must be read before it is replaced, or it could no longer be
        // reached.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        GoogleAnalyticsUtil.SendError(t, e);
        // Null when no handler was installed before init; then the error is only reported.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
