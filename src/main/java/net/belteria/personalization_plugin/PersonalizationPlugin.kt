/*
 * Bridges a Flutter app's Dart side to a native personalization library. Dart calls arrive over a
 * method channel and are dispatched by method name. Most are forwarded to a connector object,
 * which replies through the passed Result, while an event channel hands its sink to that connector
 * for pushed events. The engine attachment stores the application context, and the activity
 * callbacks store the current activity. The "init" call then builds the connector from both plus
 * the current sink. Until "init" runs the connector is null and forwarded calls are skipped by
 * safe calls, though the logging switch and log file paths go straight to the controller's static
 * functions.
 */
package net.belteria.personalization_plugin

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.serialization.InternalSerializationApi
import net.belteria.personalization.PersonalizationController
import net.belteria.personalization.data.MainRequestParameters

@InternalSerializationApi
class PersonalizationPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * The Dart side must use these exact channel names for its calls and event stream to reach
     * this plugin.
     */
    private val methodChannelKey = "belteria.personalization/methodChannel"
    private val eventChannelKey = "belteria.personalization/eventChannel"

    private lateinit var methodChannel : MethodChannel
    /**
     * Held so that "init" can give the current sink to a connector created after Dart began
     * listening; it is null whenever no Dart listener is attached.
     */
    private var eventSink: EventSink? = null
    /**
     * Set in onAttachedToEngine to the application context, which is used both to create the
     * controller and to look up log files.
     */
    private lateinit var context: Context
    /**
     * Set only by the activity attach callbacks; being lateinit, reading it before one of them has
     * run throws.
     */
    private lateinit var activity: Activity

    /**
     * Replaced by a new instance on every "init" call; every other use goes through a safe call or
     * a let block.
     */
    var personalizationLibConnector: PersonalizationLibConnector? = null


    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, methodChannelKey)
        methodChannel.setMethodCallHandler(this)

        val eventChannel = EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, eventChannelKey)

        eventChannel.setStreamHandler(
            object : EventChannel.StreamHandler {

                // The sink is stored here and also handed to a connector created earlier, so
                // events reach the connector whether Dart listens before or after calling init.
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    eventSink = events
                    personalizationLibConnector?.setEventSink(events)
                }

                override fun onCancel(arguments: Any?) {
                    eventSink = null
                    personalizationLibConnector?.setEventSink(null)
                }
            }
        )

        // The application context rather than an activity context, so it stays valid across
        // activity recreation.
        context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> {
                // The "isDebugMode" key must be present, because casting a missing value to a
                // non-null Boolean throws.
                val params = call.arguments as Map<String, Boolean>
                val isDebugMode = params["isDebugMode"] as Boolean
                // Logging is switched on or off before the controller is created.
                PersonalizationController.setConsoleLoggingEnabled(isDebugMode)
                personalizationLibConnector = PersonalizationLibConnector()
                personalizationLibConnector!!.setPersonalizationController(PersonalizationController.create(context))
                // This requires onAttachedToActivity to have run before "init", since reading the
                // lateinit activity earlier throws.
                personalizationLibConnector!!.setActivity(activity)
                // The sink may still be null here; if so, onListen passes it on once Dart starts
                // listening.
                personalizationLibConnector!!.setEventSink(eventSink)
                result.success("")
            }
            "getIdVerificationSessionInfo" -> {
                // The argument map may be null. A null map, a missing key or an empty string all
                // select the call that takes no session id. Otherwise the text must parse as a
                // Long, e.g. "42" becomes 42L, and non-numeric text throws NumberFormatException.
                val params = call.arguments as Map<String, String>?
                val sessionId = params?.get("sessionId")

                if (!sessionId.isNullOrEmpty()) {
                    personalizationLibConnector?.getIdVerificationSessionInfo(sessionId.toLong(), result)
                }
                else {
                    personalizationLibConnector?.getIdVerificationSessionInfos(result)
                }
            }
            "createIdVerificationSession" -> {
                val params = call.arguments as Map<String, String>
                // The "documentType" key is required and holds an integer as text, e.g. "3"
                // becomes 3; a missing key throws through !!.
                val documentType = params["documentType"]!!.toInt()
                personalizationLibConnector?.createIdVerificationSession(documentType, result)
            }
            "getUserStatus" -> {
                personalizationLibConnector?.requestUserStatus(result)
            }
            "getLoginStatus" -> {
                personalizationLibConnector?.getLoginStatus(result)
            }
            "refreshToken" -> {
                personalizationLibConnector?.refreshToken(result)
            }
            "getUserProfile" -> {
                personalizationLibConnector?.requestUserProfile(result)
            }
            "refreshProfile" -> {
                personalizationLibConnector?.refreshProfile(result)
            }
            "clearCache" -> {
                // Replies with an empty string at once, whether or not a connector exists.
                personalizationLibConnector?.clearCache()
                result.success("")
            }
            "logout" -> {
                personalizationLibConnector?.logout()
                result.success("")
            }
            "setConsoleLoggingEnabled" -> {
                val params = call.arguments as Map<String, Boolean>
                PersonalizationController.setConsoleLoggingEnabled(params["isDebugMode"] as Boolean)
                result.success("")
            }
            "getLogsFile" -> {
                // Reads the paths through the static controller with the stored context, so this
                // call works before "init".
                val paths: List<String> = PersonalizationController.getLogFilePaths(context)
                result.success(paths)
            }
            "setMainRequestParameters" -> {
                val params = call.arguments as Map<String, String>
                // The "parameters" value is JSON text. It is parsed only when a connector exists,
                // and either a missing key or a parse that returns null throws through !!.
                val mainRequestParams = params["parameters"]
                personalizationLibConnector?.let {
                    val connector = personalizationLibConnector as PersonalizationLibConnector
                    connector.setMainRequestParameters(
                        MainRequestParameters.fromJson(mainRequestParams!!)!!
                    )
                }
                result.success("")
            }
            "getMainRequestParameters" -> {
                result.success(personalizationLibConnector?.getMainRequestParameters(result))
            }
            "deactivateUserProfile" -> {
                val params = call.arguments as Map<String, String>
                // A missing key is passed on as an empty string, leaving the connector to handle
                // it and reply.
                personalizationLibConnector?.postCustomerDeactivate(params["DeactivationDataAsJson"] ?: "", result)
            }
            "login" -> {
                val params = call.arguments as Map<String, String>
                // The code verifier defaults to an empty string, and login is forwarded only when
                // a "code" entry is present.
                val codeVerifier = params["codeVerifier"] ?: ""
                params["code"]?.let {
                    personalizationLibConnector?.login(it, codeVerifier, result)
                }
            }
            "changePassword" -> {
                val params = call.arguments as Map<String, String>
                personalizationLibConnector?.changePassword(params["changePasswordDataAsJson"] ?: "", result)
            }
            "changeSecurityQuestion" -> {
                val params = call.arguments as Map<String, String>
                personalizationLibConnector?.changeSecurityQuestion(params["changeSecurityQuestionParameterAsJson"] ?: "", params["userPropertyId"] ?: "", result)
            }
            "changeUserName" -> {
                val params = call.arguments as Map<String, String>
                personalizationLibConnector?.changeUserName(params["changeUserNameDataAsJson"] ?: "", result)
            }
            "confirmMarketing" -> {
                val params = call.arguments as Map<String, String>
                personalizationLibConnector?.postConfirmMarketing(params["MarketingDataAsJson"] ?: "", result)
            }
            "updateUserProfile" -> {
                val params = call.arguments as Map<String, String>
                personalizationLibConnector?.updateUserProfile(params["profileAsJson"] ?: "", params["userId"] ?: "", result)
            }
            "createProfile" -> {
                // A star-projected map is read here because the values differ in kind: "provider"
                // must be a String, while "idToken" may be null or absent.
                val params = call.arguments as Map<*, *>
                val provider = params["provider"] as String
                // The nullable id token is passed through unchanged together with the provider.
                val idToken = params["idToken"] as String?
                personalizationLibConnector?.postCreateProfile(provider, idToken, result)
            }
            "deleteUserProfile" -> {
                val params = call.arguments as Map<String, String>
                personalizationLibConnector?.deleteUserProfile(params["name"] ?: "", params["password"] ?: "", result)
            }
        }
    }



    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is cleared; the event channel's stream handler is left as it
        // was.
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * No action is taken, so the stored activity stays in place until
     * onReattachedToActivityForConfigChanges replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // A configuration change brings a new activity, which is passed on so an existing
        // connector uses it instead of the previous one.
        activity = binding.activity
        personalizationLibConnector?.let { it.setActivity(activity) }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // On first attach, a connector exists only if "init" already ran; otherwise "init" reads
        // this field later.
        activity = binding.activity
        personalizationLibConnector?.let { it.setActivity(activity) }
    }

    /**
     * No action is taken; the activity field and the connector keep the last activity.
     */
    override fun onDetachedFromActivity() {
    }
}
