/*
 * Bridges Flutter method calls on the payment_plugin channel to a PaymentManager. Calls pass a
 * JSON string under the data argument. Init must come first, since it builds the manager that
 * later calls use. Request methods parse the JSON, run the manager call inside a coroutine, and
 * reply with JSON or with an error named after the exception class.
 */
package net.belteria.payment_plugin

import android.content.Context

import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import net.belteria.payment.PaymentManager
import net.belteria.payment.logfiles
import net.belteria.payment.api.API

class PaymentPlugin : FlutterPlugin, MethodCallHandler {
	/**
	 * MainScope runs each answer on the main thread, where Result replies are made.
	 */
	private val scope = MainScope()
	private lateinit var paymentManager: PaymentManager
	private lateinit var context: Context
	private lateinit var channel: MethodChannel

	override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
		channel = MethodChannel(flutterPluginBinding.binaryMessenger, "payment_plugin")
		channel.setMethodCallHandler(this)
		context = flutterPluginBinding.applicationContext
	}

	override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
		when (call.method) {
			"version" -> {
				result.success("{\n  \"number\": \"0.0.10\",\n  \"commitHash\": \"93b92eb2d8d080e8683616b23fa9979b17e0288c\",\n  \"shortCommitHash\": \"93b92eb\",\n  \"timestamp\": \"2024-05-02T14:52:29+02:00\"\n}")
			}

			"init" -> {
				// Calling init again replaces the manager, and any call that reads the manager
				// before init throws because the lateinit field is unset.
				paymentManager = PaymentManager(context, PaymentManager.Configuration.fromJson(call.data))
				result.success(null)
			}

			"getLogFilePaths" -> {
				result.success(paymentManager.logfiles())
			}

			"getPaymentInfo" -> {
				answer(result) {
					val request = API.CustomerPaymentInfo.Request.fromJson(call.data)
					val paymentResult = paymentManager.getPaymentInfo(request)
					paymentResult.toJson()
				}
			}

			"getTokenizeUrl" -> {
				answer(result) {
					val request = API.CustomerTokenize.Request.fromJson(call.data)
					val paymentResult = paymentManager.getTokenizeUrl(request)
					paymentResult.toJson()
				}
			}

			"favourPaymentMethod" -> {
				answer(result) {
					val request = API.FavourPaymentMethod.Request.fromJson(call.data)
					val paymentResult = paymentManager.favourPaymentMethod(request)
					paymentResult.toJson()
				}
			}

			"setToken" -> {
				// Like every call that touches the manager, this needs init to have run first.
				paymentManager.token = call.data
				result.success(null)
			}

			else -> {
				result.notImplemented()
			}
		}
	}

	/** Answers with what [block] returns, or with the error of the exception it throws. */
	private fun answer(result: Result, block: suspend () -> String) {
		scope.launch {
			try {
				result.success(block())
			} catch (e: Exception) {
				// The exception's simple class name becomes the error code for the Dart side.
				result.error(e.javaClass.simpleName, e.message, null)
			}
		}
	}

	/**
	 * A missing data argument throws here: inside answer it becomes an error reply, and elsewhere
	 * it escapes onMethodCall.
	 */
	private val MethodCall.data: String
		get() = argument<String>("data")!!

	override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
		channel.setMethodCallHandler(null)
	}
}
