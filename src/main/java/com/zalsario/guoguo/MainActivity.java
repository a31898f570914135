/*
 * Hosts the Flutter UI and, while the engine is configured, installs an app-wide
 * uncaught-exception handler, publishes itself through PlatformChanelManager so AppInfo can reach
 * an Activity, and registers three plugins before the default configuration runs.
 */
package com.zalsario.guoguo;

import androidx.annotation.NonNull;

import com.zalsario.guoguo.msa_plugin.MsaFlutterPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

public class MainActivity extends FlutterActivity {
    MsaFlutterPlugin msaFlutterPlugin = new MsaFlutterPlugin();
    AppInfo appInfo = new AppInfo();
    P2pEngineBridge p2pEngineBridge = new P2pEngineBridge();
    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        AppExceptionHandler crashHandler = new AppExceptionHandler(MainActivity.this);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // Set before the plugins are added so their calls through getContext() find this Activity;
        // onDestroy clears it only if it is still this instance.
        PlatformChanelManager.setActivity(this);
        flutterEngine.getPlugins().add(msaFlutterPlugin);
        flutterEngine.getPlugins().add(appInfo);
        flutterEngine.getPlugins().add(p2pEngineBridge);
        super.configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer activity may have set itself already.
        if (PlatformChanelManager.getActivity() == this) {
            PlatformChanelManager.setActivity(null);
        }
    }


}
