/*
 * Connects Flutter to the static P2pEngine. onAttachedToEngine sets up a main-thread handler, a
 * method channel for requests and a message channel for pushed log lines, then initializes the
 * engine. onMethodCall maps each method name to one engine call, passing the "roomId", "index",
 * "url" and "data" arguments through and replying at once, except getM3U8, which runs on the
 * engine's HandlerThread and replies later. Log and getM3U8 use the handler and channel set in
 * onAttachedToEngine, so that must run first. Log lines reach Flutter only after "enable_debug"
 * installs this object as the engine's custom logger.
 */
package com.zalsario.guoguo;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.zalsario.p2p_engine.CustomVodLogger;
import com.zalsario.p2p_engine.P2pEngine;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * P2pEngine 的Flutter插件
 */
public class P2pEngineBridge implements MethodChannel.MethodCallHandler, FlutterPlugin, CustomVodLogger {
    private static final String P2pEngineChannel = "www.maoyuncloud.com/p2p_engine";
    private static final String P2pEngineMessageChannel = P2pEngineChannel + "/msg";
    /**
     * Static, so the latest attach replaces it for every instance; Log sends through it.
     */
    private static BasicMessageChannel<Object> callback;
    private Handler handler;

    /**
     * Wraps each engine log line in a map with type "log" and the text. It posts the send to the
     * main looper so it runs there whatever thread logged.
     */
    @Override
    public void Log(String str) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", "log");
        map.put("msg", str);
        handler.post(() -> callback.send(map));
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        handler = new Handler(Looper.getMainLooper());
        final MethodChannel channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), P2pEngineChannel);
        callback = new BasicMessageChannel<>(flutterPluginBinding.getBinaryMessenger(), P2pEngineMessageChannel, new StandardMessageCodec());
        channel.setMethodCallHandler(this);
        // Runs after the handler and channels exist. The first init starts the engine thread;
        // every init requests the remote config.
        P2pEngine.init(flutterPluginBinding.getApplicationContext());

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "enable_debug":
                // Level 5 lets VodLog.d, i, w and e through (d needs more than 4) but not v, which
                // needs more than 5.
                P2pEngine.setLogLevel(5);
                P2pEngine.setCustomLogger(this);
                result.success(null);
                break;
            case "addTask":
                result.success(P2pEngine.addTask(call.argument("roomId"), call.argument("url")));
                break;
            case "getFetchOffset":
                result.success(P2pEngine.getFetchTrackOffset());
                break;
            case "setCache":
                // index must arrive as an int and data as bytes; a missing index is null and fails
                // unboxing into the engine's int parameter.
                result.success(P2pEngine.setCache(call.argument("roomId"), call.argument("index"), call.argument("data")));
                break;
            case "getCache":
                result.success(P2pEngine.getCache(call.argument("roomId"), call.argument("index")));
                break;
            case "fetch":
                P2pEngine.fetch(call.argument("roomId"), call.argument("index"));
                result.success(null);
                break;
            case "cacheExist":
                result.success(P2pEngine.cacheExist(call.argument("roomId"), call.argument("index")));
                break;
            case "getInfo":
                result.success(P2pEngine.getInfo(call.argument("roomId")));
                break;
            case "getM3U8":
                // The room id is read here, on the calling thread, before the work is handed to
                // the engine thread.
                String id = call.argument("roomId");

                // The engine thread must already be started by P2pEngine.init for its looper to
                // exist.
                Handler engineHandler = new Handler(P2pEngine.thread.getLooper());
                engineHandler.post(() -> {
                    String m3u8 = P2pEngine.getM3U8(id);
                    // The download runs on the engine thread; Flutter takes the reply only on the main thread.
                    handler.post(() -> result.success(m3u8));
                });
                break;
            case "getEnable":
                result.success(P2pEngine.getEnable());
                break;
            case "getTrackUrl":
                result.success(P2pEngine.getTrackUrl(call.argument("roomId"), call.argument("index")));
                break;
            // Any method name not listed above is answered with notImplemented.
            default:
                result.notImplemented();
                break;
        }
    }
}
