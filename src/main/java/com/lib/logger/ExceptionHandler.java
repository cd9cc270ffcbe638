package com.lib.logger;

import android.content.Context;

/**
 * Uncaught exception handler: writes the crash to the log through Logger,
 * then hands it on to the handler that was set before.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String Tag = "ExceptionHandler";
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private ExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    public static Thread.UncaughtExceptionHandler inContext(Context context) {
        return new ExceptionHandler(context, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.e(Tag, "Uncaught exception in thread " + thread.getName() + " (" + context.getPackageName() + ")", ex, true);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
