package net.belteria.paypal_magnus_plugin

import android.content.Context
import com.paypal.android.lib.riskcomponent.RiskComponent
import com.paypal.android.lib.riskcomponent.SourceApp
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter plugin exposing a single "getPairingID" call that initialises the risk component and
 * returns its pairing ID to Dart.
 */
class PaypalMagnusPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private lateinit var context: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "paypal_magnus_plugin")
    channel.setMethodCallHandler(this)
    // Application context, not an activity one, so the plugin can outlive any activity without
    // leaking it.
    context = flutterPluginBinding.applicationContext
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPairingID" -> {
        val packageManager = context.packageManager
        val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
        val riskInstance = RiskComponent.getInstance()
        val appVersionName = packageInfo.versionName
        // Each call re-runs init with the app's versionName and no extra parameters, and returns
        // whatever ID this call yields.
        val pairingId = riskInstance.init(context, SourceApp.UNKNOWN, appVersionName, emptyMap())
        result.success(pairingId)
      }
      else -> {
        // Any other method name is reported back to Dart as not implemented instead of failing
        // silently.
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clears the handler so the engine stops routing calls to this instance after detaching.
    channel.setMethodCallHandler(null)
  }
}
