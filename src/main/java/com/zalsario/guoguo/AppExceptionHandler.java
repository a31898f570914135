package com.zalsario.guoguo;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * Saves an uncaught exception's stack trace to the private file "stack.trace", which AppInfo reads
 * at the next attach, then hands the exception on to the handler that was the default before.
 */
public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public AppExceptionHandler(Context context) {
        this.context = context.getApplicationContext();
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try (FileOutputStream out = context.openFileOutput("stack.trace", Context.MODE_PRIVATE);
             PrintWriter writer = new PrintWriter(out)) {
            throwable.printStackTrace(writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
