// Stand-in for the Flutter embedding's FlutterEngine: it holds the messenger that joins the app's
// channels to the Dart side, and the registry that attaches plugins to it.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context.getApplicationContext(), messenger);
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** The Dart side's end of the messenger. */
    public BinaryMessenger getDartExecutor() {
        return messenger;
    }
}
