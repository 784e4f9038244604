// Stand-in for the Flutter engine and plugin API (the host, not served by any registry): only the members the plugins and the host example call.
package io.flutter.plugin.common;

/** Routes messages by channel name; a handler is a MethodChannel.MethodCallHandler or an EventChannel.StreamHandler. */
public interface BinaryMessenger {
    /**
     * Takes any handler object; Flutter's takes a BinaryMessageHandler.
     */
    void setMessageHandler(String channel, Object handler);
}
