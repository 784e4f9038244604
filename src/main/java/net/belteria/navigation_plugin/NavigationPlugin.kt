/*
 * Bridges a Flutter app to one shared NavigationLibConnector: Dart sends named commands over a
 * method channel, and each is routed to that connector, which is created lazily by the first start
 * command. An event channel hands its current stream sink to the connector so events can flow back
 * to Dart. The sink, the Activity and the connector are shared state, and whichever of onListen,
 * activity attach or a start command happens later copies the current value into the connector. A
 * start command needs the engine binding and an attached activity, since both lateinit fields are
 * read there.
 */
package net.belteria.navigation_plugin

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.belteria.common.util.Permissions
import net.belteria.common.util.requestNotificationPermission
import net.belteria.navigation.Action

/**
 * Also registered as a new-intent listener.
 */
class NavigationPlugin : FlutterPlugin,
    MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener {

    private val methodChannelKey = "belteria.navigation/methodChannel"
    private val eventChannelKey = "belteria.navigation/eventChannel"
    private lateinit var binding: FlutterPlugin.FlutterPluginBinding
    private lateinit var methodChannel: MethodChannel
    private lateinit var activity: Activity
    /**
     * Null until Dart listens and again after cancel; kept here so a connector created later still
     * receives it.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Null until the first start command. Every other command then does nothing but still answers
     * success: getNavigationActions encodes to the JSON text null, and getLogfilePaths returns
     * null.
     */
    var navigationLibConnector: NavigationLibConnector? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        binding = flutterPluginBinding
        methodChannel = MethodChannel(
            flutterPluginBinding.flutterEngine.dartExecutor as BinaryMessenger,
            methodChannelKey
        )
        methodChannel.setMethodCallHandler(this)
        val eventChannel =
            EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, eventChannelKey)
        // Each listen or cancel is mirrored into the connector if one exists; otherwise the next
        // start command copies the sink over.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
                navigationLibConnector?.eventSink = eventSink
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
                navigationLibConnector?.eventSink = null
            }
        })
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A method name not matched here leaves the result unanswered.
        when (call.method) {
            "performAction" -> {
                // valueOf needs the exact enum constant name and throws on any other string, as
                // the cast does on a non-String argument; no reply is then sent.
                navigationLibConnector?.performAction(
                    Action.Type.valueOf(
                        call.arguments as String
                    )
                )
                // Answered with an empty string even when no connector exists, so Dart cannot tell
                // whether the action ran.
                result.success("")
            }

            "startNavigationPlayback" -> {
                // Each start keeps the connector, so its one binding is the one stopNavigation
                // ends: a start after that builds a new navigation.
                navigationLibConnector = navigationLibConnector ?: NavigationLibConnector()
                // Logging, activity and sink are set on every start, so a connector reused after
                // stopNavigation still gets the latest activity and sink.
                navigationLibConnector?.setConsoleLoggingEnabled(true)
                navigationLibConnector?.mainActivity = activity
                navigationLibConnector?.eventSink = eventSink

                val recordPath = (call.arguments as Map<*, *>)["recordPath"] as String
                val config = (call.arguments as Map<*, *>)["config"] as String
                // The recordPath is a Flutter asset subpath, resolved through the engine binding
                // to that asset's path in the app bundle.
                val assetPath: String =
                    binding.flutterAssets.getAssetFilePathBySubpath(
                        recordPath
                    )

                // Notification permission is requested before the playback starts
                GlobalScope.launch {
                    Permissions.requestNotificationPermission(activity)
                    // The config is decoded inside the coroutine, and success is sent right away
                    // without waiting, so a decoding or start failure here never reaches Dart.
                    navigationLibConnector?.startNavigationPlayback(assetPath, JsonConverterHelper.decodeConfig(config))
                }
                result.success("")
            }

            "startNavigation" -> {
                navigationLibConnector = navigationLibConnector ?: NavigationLibConnector()
                navigationLibConnector?.setConsoleLoggingEnabled(true)
                navigationLibConnector?.mainActivity = activity
                navigationLibConnector?.eventSink = eventSink

                val initJourney = (call.arguments as Map<*, *>)["initialJourney"] as String
                val config = (call.arguments as Map<*, *>)["config"] as String
                // Notification permission is requested before the navigation starts
                GlobalScope.launch {
                    Permissions.requestNotificationPermission(activity)
                    // Journey and config JSON are decoded only after the permission request
                    // returns.
                    navigationLibConnector?.startNavigation(
                        JsonConverterHelper.decodeJourney(initJourney),
                        JsonConverterHelper.decodeConfig(config)
                    )
                }
                result.success("")
            }

            "stopNavigation" -> {
                // The connector is kept, so the next start reuses it.
                navigationLibConnector?.stopNavigation()
                result.success("")
            }

            "getNavigationActions" -> {
                val navigationActions: List<Action>? = navigationLibConnector?.getNavigationActions()
                result.success(
                    Json.encodeToString(navigationActions)
                )
            }

            "getLogfilePaths" -> {
                val logfilePath: List<String>? = navigationLibConnector?.getLogfilePath()
                result.success(logfilePath)
            }

            "stopService" -> {
                navigationLibConnector?.stopService()
                result.success("")
            }

            "recalculateFromCoordinate" -> {
                // Both keys are required: a missing key throws at the not-null assertion.
                val lat = (call.arguments as Map<String, Double>)["lat"]!!
                val lon = (call.arguments as Map<String, Double>)["lon"]!!
                navigationLibConnector?.recalculateFromCoordinate(lat, lon)
                result.success("")
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is removed; the event channel's stream handler and the connector
        // stay as they are.
        methodChannel.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Only the connector's activity property is refreshed here; mainActivity is set just by
        // the start commands.
        activity = binding.activity
        navigationLibConnector?.activity = activity
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        navigationLibConnector?.activity = activity
    }

    /**
     * The stored activity is not cleared, so the last one stays until a new one is attached.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onDetachedFromActivity() {
    }

    override fun onNewIntent(intent: Intent): Boolean {
        // Returns true for every intent without reading it.
        return true
    }
}
