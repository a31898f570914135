/*
 * Holds one current Activity in a lazily created singleton, set and read only through two static
 * methods.
 */
package com.zalsario.guoguo;

import android.app.Activity;

public class PlatformChanelManager {

    //成员变量
    private static PlatformChanelManager manager;

    private Activity activity;

    private PlatformChanelManager() {

    }

    // 获取Activity
    private Activity _getActivity() {
        return activity;
    }
    // 设置Activity
    private void _setActivity(Activity activity) {
        this.activity = activity;
    }

    // 获取当前Activity
    public static Activity getActivity() {
        // Returns null until setActivity has been called.
        return PlatformChanelManager.manager()._getActivity();
    }
    // 获取单例，不存在时创建
    private static PlatformChanelManager manager() {
        // The first call from either static method creates the single instance.
        if (manager == null) {
            manager = new PlatformChanelManager();
        }
        return manager;
    }
    // 设置当前Activity
    public static void setActivity(Activity activity) {
        PlatformChanelManager.manager()._setActivity(activity);
    }
}
