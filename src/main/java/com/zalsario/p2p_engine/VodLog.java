/*
 * Level-gated logger: each method logs only when LOG_LEVEL exceeds its threshold (e 1, w 2, i 3, d
 * 4, v 5). A line goes to the custom logger with a "VodLog_x: " prefix if one is set, otherwise to
 * Android Log under tag "mao_vod". LOG_LEVEL starts at 0, so nothing is logged until setLogLevel
 * raises it.
 */
package com.zalsario.p2p_engine;

import android.util.Log;

public class VodLog {
    static final String tag = "mao_vod";
    /**
     * Level 5 enables e, w, i and d but not v; level 6 enables all five.
     */
    public static int LOG_LEVEL;
    private static CustomVodLogger customVodLogger = null;

    public static void d(String msg) {
        if (LOG_LEVEL > 4) {
            if (customVodLogger != null) {
                customVodLogger.Log("VodLog_d: " + msg);
            } else {
                Log.d(tag, msg);
            }
        }
    }

    public static void e(String msg) {
        if (LOG_LEVEL > 1) {
            if (customVodLogger != null) {
                customVodLogger.Log("VodLog_e: " + msg);
            } else {
                Log.e(tag, msg);
            }
        }
    }

    public static void i(String msg) {
        if (LOG_LEVEL > 3) {
            if (customVodLogger != null) {
                customVodLogger.Log("VodLog_i: " + msg);
            } else {
                Log.i(tag, msg);
            }
        }
    }

    public static void v(String msg) {
        if (LOG_LEVEL > 5) {
            if (customVodLogger != null) {
                customVodLogger.Log("VodLog_v: " + msg);
            } else {
                Log.v(tag, msg);
            }
        }
    }

    public static void w(String msg) {
        if (LOG_LEVEL > 2) {
            if (customVodLogger != null) {
                customVodLogger.Log("VodLog_w: " + msg);
            } else {
                Log.w(tag, msg);
            }
        }
    }

    /**
     * Passing null sends output back to Android Log.
     */
    public static void setCustomVodLog(CustomVodLogger logger) {
        customVodLogger = logger;
    }
}
