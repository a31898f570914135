// Stand-in for Flutter's BinaryMessenger. Messages stay Java objects (String, Integer, Boolean,
// List, Map, byte[]), as the codec would hand them over; they are routed by channel name to the
// handler that the other side set, the app's channels or the Dart side's.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    public interface MessageHandler {
        void onMessage(Object message, MethodChannel.Result reply);
    }

    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();

    public void setMessageHandler(String channel, MessageHandler handler) {
        handlers.put(channel, handler);
    }

    /** Hands the message to the channel's handler; with none, the reply is notImplemented. */
    public void send(String channel, Object message, MethodChannel.Result reply) {
        MessageHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, reply);
        } else if (reply != null) {
            reply.notImplemented();
        }
    }
}
