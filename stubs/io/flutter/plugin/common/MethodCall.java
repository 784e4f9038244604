// Stand-in for the Flutter engine and plugin API (the host, not served by any registry): only the members the plugins and the host example call.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        if (arguments == null) return null;
        throw new ClassCastException("arguments are no map");
    }

    public boolean hasArgument(String key) {
        // Arguments that are not a map give false; Flutter throws ClassCastException.
        return arguments instanceof Map && ((Map<?, ?>) arguments).containsKey(key);
    }
}
