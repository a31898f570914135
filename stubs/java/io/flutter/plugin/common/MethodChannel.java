// Stand-in for Flutter's MethodChannel: its handler answers the Dart side's calls on the channel.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;

/**
 * Casts each message to MethodCall; Flutter's MethodChannel decodes bytes through a codec.
 */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, (message, reply) -> handler.onMethodCall((MethodCall) message, reply));
    }

    public interface MethodCallHandler {
        void onMethodCall(@NonNull MethodCall call, @NonNull Result result);
    }

    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
