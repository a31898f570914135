package com.zalsario.guoguo;

import android.os.Build;
import android.os.SystemClock;

public class NativeCall {
    /**
     * The time the device booted, in ms since the epoch.
     */
    public static long getBootMark() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * The time the installed system was built; it changes with each system update.
     */
    public static long getUpdateMark() {
        return Build.TIME;
    }
}
