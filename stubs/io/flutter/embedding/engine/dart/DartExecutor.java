// Stand-in for the Flutter engine and plugin API (the host, not served by any registry): only the members the plugins and the host example call.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Dart side's end of the channels: the host delivers calls and listens to event channels here. */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /**
     * Delivers a call; a channel without a method handler answers not implemented, as Flutter's
     * MissingPluginException, and a handler that throws answers error "error" with its message.
     */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        if (handler instanceof MethodChannel.MethodCallHandler) {
            try {
                ((MethodChannel.MethodCallHandler) handler).onMethodCall(call, result);
            } catch (RuntimeException e) {
                // The error carries no details. Flutter's MethodChannel also sends the exception's
                // stack trace with it.
                result.error("error", e.getMessage(), null);
            }
        } else {
            result.notImplemented();
        }
    }

    /** Starts listening on an event channel; false when no stream handler is set on it. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) return false;
        ((EventChannel.StreamHandler) handler).onListen(arguments, sink);
        return true;
    }

    /** The channels that a plugin set a stream handler on. */
    public List<String> getStreamChannels() {
        List<String> channels = new ArrayList<>();
        for (Map.Entry<String, Object> e : handlers.entrySet()) {
            if (e.getValue() instanceof EventChannel.StreamHandler) channels.add(e.getKey());
        }
        return channels;
    }

    public void cancel(String channel, Object arguments) {
        Object handler = handlers.get(channel);
        if (handler instanceof EventChannel.StreamHandler) ((EventChannel.StreamHandler) handler).onCancel(arguments);
    }
}
