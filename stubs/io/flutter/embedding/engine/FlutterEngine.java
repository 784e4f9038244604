// Stand-in for the Flutter engine and plugin API (the host, not served by any registry): only the members the plugins and the host example call.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

/** Holds the plugins: attaches each to the engine, then to the activity, and hands on new intents. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding binding;
    private Activity activity;

    /**
     * Unlike Flutter's engine, it registers no plugins on its own.
     */
    public FlutterEngine(Context context) {
        binding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this,
            new FlutterPlugin.FlutterAssets() {
                @Override
                public String getAssetFilePathByName(String assetFileName) {
                    return "flutter_assets/" + assetFileName;
                }

                @Override
                public String getAssetFilePathBySubpath(String assetSubpath) {
                    return "flutter_assets/" + assetSubpath;
                }
            });
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void addPlugin(FlutterPlugin plugin) {
        // Flutter skips a plugin whose class is already registered, with a warning; this stub adds
        // and attaches it again.
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
        if (activity != null && plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding());
    }

    public void attachToActivity(Activity activity) {
        // Flutter first detaches plugins from an activity already attached; this stub calls
        // onAttachedToActivity again without onDetachedFromActivity.
        this.activity = activity;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding());
        }
    }

    /** Hands an intent that reached the activity to the listeners, until one handles it. */
    public boolean onNewIntent(Intent intent) {
        for (PluginRegistry.NewIntentListener listener : new ArrayList<>(newIntentListeners)) {
            if (listener.onNewIntent(intent)) return true;
        }
        return false;
    }

    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            if (activity != null && plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            plugin.onDetachedFromEngine(binding);
        }
        plugins.clear();
        newIntentListeners.clear();
    }

    private ActivityPluginBinding activityBinding() {
        return new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
                newIntentListeners.add(listener);
            }

            @Override
            public void removeOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
                newIntentListeners.remove(listener);
            }
        };
    }
}
