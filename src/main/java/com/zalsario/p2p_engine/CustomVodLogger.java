/*
 * Callback that receives prefixed VodLog lines instead of Android's Log.
 */
package com.zalsario.p2p_engine;

public interface CustomVodLogger {
    void Log(String log);
}
