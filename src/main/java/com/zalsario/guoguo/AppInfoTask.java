/*
 * Singleton Runnable whose run always throws a RuntimeException on whatever thread executes it.
 */
package com.zalsario.guoguo;

public final class AppInfoTask implements Runnable {
    public static final AppInfoTask INSTANCE = new AppInfoTask();

    private AppInfoTask() {
    }

    @Override
    public final void run() {
        throw new RuntimeException("This is a crash");
    }
}
