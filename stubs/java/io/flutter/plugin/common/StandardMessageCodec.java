// Stand-in for Flutter's StandardMessageCodec: messages stay Java objects here, so it encodes nothing.
package io.flutter.plugin.common;

public class StandardMessageCodec {
}
