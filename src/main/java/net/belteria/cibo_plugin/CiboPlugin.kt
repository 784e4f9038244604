/*
 * Connects Dart code to a native manager object: calls on a method channel are dispatched by name
 * to FlutterCiboManager, and an event channel's sink is handed to that manager so it can push
 * status events back to Dart. The "init" call must come first because it creates the manager.
 * Until then, the manager calls are skipped through null-safe calls, although most branches still
 * reply. The host Activity comes from the activity-attach callbacks and is forwarded to the
 * manager. Notification taps that arrive as new intents are routed to the manager as well.
 */
package net.belteria.cibo_plugin

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.NewIntentListener
import kotlinx.serialization.InternalSerializationApi
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.Notification
import net.belteria.cibo.extensions.fromIntent

class CiboPlugin : FlutterPlugin, MethodCallHandler,
    NewIntentListener,ActivityAware {

    /**
     * This is set only by the activity-attach callbacks, so "init" reads it at the mainActivity
     * assignment and throws if no activity has been attached yet.
     */
    private lateinit var activity: Activity
    private val methodChannelKey = "belteria.cibo/ciboMethods"
    private val eventChannelKey = "belteria.cibo/ciboStatusStream"
    /**
     * This is null until Dart starts listening. The manager gets a copy only during "init", and
     * onListen updates only this field, so the manager sees a sink only if listening started
     * before "init".
     */
    private var eventSink: EventSink? = null
    private lateinit var methodChannel: MethodChannel

    /**
     * Each "init" call replaces this with a fresh instance, and any earlier manager is dropped.
     */
    var flutterCiBoManager: FlutterCiboManager? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The method channel takes dartExecutor itself as its messenger, while the event channel
        // below uses dartExecutor.binaryMessenger.
        methodChannel =
            MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, methodChannelKey)
        methodChannel.setMethodCallHandler(this)
        val eventChannel = EventChannel(
            flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger,
            eventChannelKey
        )
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                eventSink = events
            }

            // Clearing the sink in both places stops the manager from emitting to a stream that no
            // longer has a listener.
            override fun onCancel(arguments: Any?) {
                eventSink = null
                flutterCiBoManager?.eventSink = null
            }
        })
    }

    /**
     * Most branches reply with an empty string at once. Branches that pass result to the manager
     * leave the reply to it. A method name not listed here gets no reply.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {

        when (call.method) {
            "init" -> {
                flutterCiBoManager = FlutterCiboManager()
                // The argument casts throw if a key is missing or holds another type, so Dart must
                // send every key with the expected type.
                val args = call.arguments as Map<String?, Any?>
                val organization = args["organization"] as String
                val client = args["client"] as String
                val url = args["url"] as String
                // The activity and the current sink are handed over before manager.init runs, so
                // they are already in place during init.
                flutterCiBoManager?.mainActivity = activity
                flutterCiBoManager?.eventSink = eventSink
                ControllerFactory.setConsoleLoggingEnabled(args["isDebugMode"] as Boolean)
                flutterCiBoManager?.init(organization, client, url)
                result.success("")
            }
            "login" -> {
                val args = call.arguments as Map<String?, Any?>
                val token = args["token"] as String
                // The expiry arrives as a decimal string. For example, "3600" becomes 3600L, and a
                // non-numeric string makes toLong throw.
                val validToInSecondsSinceNow = args["validToInSecondsSinceNow"] as String
                flutterCiBoManager?.login(token, validToInSecondsSinceNow.toLong())
                result.success("")
            }
            "getAccessToken" -> {
                flutterCiBoManager?.getAccessToken(result)
            }
            "logout" -> {
                flutterCiBoManager?.logout()
                result.success("")
            }
            "setConsoleLoggingEnabled" -> {
                val args = call.arguments as Map<String?, Any?>
                ControllerFactory.setConsoleLoggingEnabled(args["isDebugMode"] as Boolean)
                result.success("")
            }
            "getLogFilePaths" -> {
                result.success(flutterCiBoManager?.getLogfilePath())
            }
            "getVersionNumber" -> {
                result.success("2.4.29")
            }
            "getMyTicketsByOrderWindow" -> {
                val args = call.arguments as Map<String?, Any?>
                // Casting to Number accepts either Int or Long from the codec. For example, 42
                // becomes 42L. If the key is absent, the fetch is skipped, but the call still
                // replies.
                val orderWindowId = (args["orderWindowId"] as Number?)?.toLong()
                if (orderWindowId != null) {
                    flutterCiBoManager?.getMyTicketsByOrderWindow(orderWindowId)
                }
                result.success("")
            }
            "getMyTicketsByTimespan" -> {
                val args = call.arguments as Map<String?, Any?>
                val from = args["from"] as String
                val to = args["to"] as String
                flutterCiBoManager?.getMyTicketsByTimespan(from, to)
                result.success("")
            }
            "getCiBoTicketDetails" -> {
                val args = call.arguments as Map<String?, Any?>
                // The codec delivers small Dart ints as Int and larger ones as Long, so both are
                // widened to Long here. Any other type gets no reply.
                val ticketId = args["ticketOrderId"]
                if(ticketId is Int) {
                    flutterCiBoManager?.getCiBoTicketDetails(ticketId.toLong(), result)
                }else if (ticketId is Long){
                    flutterCiBoManager?.getCiBoTicketDetails(ticketId,result)
                }
            }
            "getOrderWindows" -> {
                // The windows follow as an event; Dart receives an empty string here.
                flutterCiBoManager?.getOrderWindows()
                result.success("")
            }
            "getTicketDetails" -> {
                val args = call.arguments as Map<String?, Any?>
                val ticketId = args["ticketId"]
                if(ticketId is Int) {
                    flutterCiBoManager?.getTicketDetails(ticketId.toLong())
                }else if (ticketId is Long){
                    flutterCiBoManager?.getTicketDetails(ticketId)
                }else {
                    // The early return leaves this call without a reply when the id is neither Int
                    // nor Long.
                    return
                }
                result.success("")
            }
            "isCheckInAllowedAtStop" -> {
                val args = call.arguments as Map<String, Any>
                val stop = args["stop"] as String
                // The reply is the manager's boolean, or null when "init" has not run.
                result.success(flutterCiBoManager?.isCheckInAllowedAtStop(stop))
            }
            "getNearbyStops" -> {
                flutterCiBoManager?.getNearbyStops(result)
            }
            "checkIn" -> {
                val args = call.arguments as Map<String, Any?>
                flutterCiBoManager?.checkIn(args["checkInData"] as String)
                result.success("")
            }
            "checkOut" -> {
                val args = call.arguments as Map<String?, Any?>
                // The stop is nullable. When it is null, checkOut is skipped but success is still
                // sent.
                val ciboStop = args["ciboStop"] as String?
                if (ciboStop != null) {
                    flutterCiBoManager?.checkOut(ciboStop)
                }
                result.success("")
            }
            "handleNotificationAction" -> {
                val args = call.arguments as Map<String, Any?>
                // Both codes must arrive as Dart ints small enough to decode as Int, otherwise the
                // cast throws.
                val notificationCode = args["notificationCode"] as Int
                val actionCode = args["actionCode"] as Int
                flutterCiBoManager?.handleNotificationAction(
                    notificationCode,
                    actionCode
                )
                result.success("")
            }
            "resumeCurrentTrip" -> {
                flutterCiBoManager?.resumeCurrentTrip()
                result.success("")
            }
            "isCheckedIn" -> {
                flutterCiBoManager?.isCheckedIn(result)
            }
            "getCurrentTicket" -> {
                // This returns null before "init". Otherwise it returns whatever the manager
                // reports.
                result.success(flutterCiBoManager?.getCurrentTicket())
            }
            "getAttributeList" -> {
                val args = call.arguments as Map<String?, Any?>
                val usage = args["usage"] as Int
                flutterCiBoManager?.getAttributeList(usage, result)
            }
            "getCurrentCheckInData" -> {
                result.success(flutterCiBoManager?.getCurrentCheckInData())
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is removed. The event channel's stream handler stays registered.
        methodChannel.setMethodCallHandler(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // The recreated activity is pushed to the manager so it never keeps the destroyed
        // instance.
        activity = binding.activity
        flutterCiBoManager?.mainActivity = activity
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        flutterCiBoManager?.mainActivity = activity
        // Registering here is what lets notification-tap intents reach onNewIntent while this
        // activity is attached.
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivity() {

    }

    /**
     * The opt-in covers use of kotlinx.serialization's internal API within this method's body.
     */
    @OptIn(InternalSerializationApi::class)
    override fun onNewIntent(intent: Intent): Boolean {
        // Intents that carry no notification (nor the service's) are ignored, but true is still
        // returned, so the intent counts as handled either way.
        val notification = Notification.fromIntent(intent)
        // A decoded notification takes precedence. The active check-in extra is checked only when
        // no notification could be read from the intent.
        if (notification != null) {
            flutterCiBoManager?.onDisplayNotification(notification)
        } else if (intent.hasExtra(CiboService.ACTIVE_CHECK_IN_CLICKED)) {
            flutterCiBoManager?.handleActiveCheckinNotificationClicked()
        }

        return true
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }
}
