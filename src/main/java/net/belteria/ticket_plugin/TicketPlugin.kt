/*
 * Bridges a Flutter app to a native ticketing manager. Dart calls arrive on a method channel, are
 * unpacked from loosely typed argument maps, and are forwarded to a FlutterTicketManager. An event
 * channel passes its stream sink to that manager so events can flow back to Dart. The manager
 * exists only after the "init" call, which builds the underlying ticket manager through
 * TicketManagerFactory. That call uses the application context stored when the engine attaches and
 * the activity stored when an activity attaches. Calls made before init skip the manager. The sink
 * is also kept in a field, so init and a stream subscription connect in either order.
 */
package net.belteria.ticket_plugin

import android.app.Activity
import android.content.Context

import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.serialization.InternalSerializationApi

import net.belteria.ticketing.TicketManagerFactory
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend

/**
 * Because the opt-in marker sits on the class, any code that uses this class must opt in to the
 * internal serialization API as well.
 */
@InternalSerializationApi
class TicketPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Both channel names must match the names the Dart side uses; otherwise neither calls nor
     * events reach this plugin.
     */
    private val methodChannelKey = "belteria.ticketing/ticketingMethods"
    private val eventChannelKey = "belteria.ticketing/ticketingEvents"
    /**
     * Holds the sink from the latest onListen. It is null before any listener and after onCancel.
     * It is kept so init can hand it to a manager created after the stream opened.
     */
    private var eventSink: EventSink? = null
    /**
     * Assigned in onAttachedToEngine and read in onDetachedFromEngine, so attaching must happen
     * first.
     */
    private lateinit var methodChannel: MethodChannel
    /**
     * Only onAttachedToActivity assigns this, and only init reads it, so init needs an activity to
     * be attached first.
     */
    private lateinit var activity: Activity
    /**
     * The application context rather than an activity's context. It is used by the factory in init
     * and for the log file paths.
     */
    private lateinit var context: Context
    /**
     * Null until init runs, and replaced by a fresh manager on every later init. Every dispatch
     * below reaches it with a safe call, so calls that come before init skip the manager.
     */
    var flutterTicketManager: FlutterTicketManager? = null

    override fun onAttachedToEngine(
        @NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        methodChannel = MethodChannel(
            flutterPluginBinding.flutterEngine.dartExecutor,
            methodChannelKey
        )
        // This instance handles every call on the channel; names with no branch end in
        // notImplemented.
        methodChannel.setMethodCallHandler(this)

        val eventChannel =
            EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, eventChannelKey)

        // Every sink change updates the field and the current manager, if there is one, so both
        // always hold the same sink.
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventSink) {
                eventSink = events;
                // A manager may not exist yet at this point; in that case init picks the sink up
                // from the field.
                flutterTicketManager?.setEventSink(events);
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null;
                // Clearing the manager's copy as well means it no longer holds a sink that Dart
                // has cancelled.
                flutterTicketManager?.setEventSink(null);
            }
        })

        // Stored for the plugin's lifetime, since the application context is not tied to any
        // single activity.
        this.context = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        // Each branch casts call.arguments to the map shape that method expects. A key read with
        // !! that is missing, or a value of another type, throws out of this method.
        when (call.method) {
            "init" -> {
                // Every init key is required: three backend JSON strings, two product list URLs,
                // the customer key and a Boolean debug flag.
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, Any>

                // Each backend arrives as a JSON string and is decoded by its own fromJson.
                val efaBackend = EfaBackend.fromJson(arguments["efaBackend"] as String)
                val personalizationBackend =
                    PersonalizationBackend.fromJson(arguments["personalizationBackend"] as String)
                val shopBackend = ShopBackend.fromJson(arguments["shopBackend"] as String)
                val directProductListUrl = arguments["directProductListUrl"] as String
                val fromTripProductListUrl = arguments["fromTripProductListUrl"] as String
                val customerKey = arguments["customerKey"] as String
                val isDebugMode = arguments["isDebugMode"] as Boolean
                // Logging is switched before create runs, so the chosen setting is already in
                // place while the factory builds the manager.
                TicketManagerFactory.setConsoleLoggingEnabled(isDebugMode)

                val manager = FlutterTicketManager()
                // The backends are asserted non-null with !!, so a null result from fromJson
                // throws here, before any manager is assigned.
                val ticketManager = TicketManagerFactory.create(
                    customerKey,
                    personalizationBackend!!,
                    shopBackend!!,
                    efaBackend!!,
                    directProductListUrl,
                    fromTripProductListUrl,
                    context
                )
                // The manager is published to the field before the sink is set, so the safe call
                // below reaches this new manager.
                manager.setTicketManager(ticketManager)
                flutterTicketManager = manager
                manager.setActivity(activity)
                // onListen passes the sink to an existing manager, so this is where a new manager
                // receives it. A stream opened before init is handed over here, and a null sink is
                // passed on as null.
                flutterTicketManager?.setEventSink(eventSink)

                // Success is sent only after the manager is in place, so Dart calls awaited after
                // init find it.
                result.success("")
            }

            "setLanguage" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // languageCode is required. Without a manager the call is skipped, but success is
                // still returned.
                flutterTicketManager?.setLanguage(arguments["languageCode"]!!)
                result.success("")
            }

            "login" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                val token = arguments["token"]!!
                // The validity arrives as a decimal string rather than a number and is converted
                // below.
                val validToInSecondsSinceNow = arguments["validToInSecondsSinceNow"]!!

                // Seconds become milliseconds, so "3600" turns into 3600000. A non-numeric string
                // makes toLong throw NumberFormatException.
                flutterTicketManager?.login(
                    token,
                    validToInSecondsSinceNow.toLong() * 1000
                )
                result.success("")
            }

            "logout" -> {
                // Like the other command branches, this sends success itself, because the manager
                // does not receive result.
                flutterTicketManager?.logout()
                result.success("")
            }

            "clearVoucher" -> {
                // Success is sent here whether or not a manager exists.
                flutterTicketManager?.clearVoucher()
                result.success("")
            }

            "getAccessToken" -> flutterTicketManager?.getAccessToken(result)
            "clearShoppingCart" -> {
                // The reply does not depend on the manager call, which gets no result.
                flutterTicketManager?.clearShoppingCart()
                result.success("")
            }

            "clearCache" -> {
                // Same pattern: the manager call, if any, then an immediate success.
                flutterTicketManager?.clearCache()
                result.success("")
            }

            "getShoppingCart" -> {
                // Reads the manager's shoppingCart property directly, so Dart receives null when
                // no manager exists.
                result.success(flutterTicketManager?.shoppingCart)
            }

            "sendCreateOrderResultPayload" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // From here on, most branches hand result to the manager, which is then
                // responsible for the reply.
                flutterTicketManager?.sendCreateOrderResultPayload(
                    arguments["createOrderResultPayload"]!!,
                    result
                )
            }

            "removeItemFromShoppingCart" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // shoppingCartItem is passed on as the raw string from Dart.
                flutterTicketManager?.removeItemFromShoppingCart(
                    arguments["shoppingCartItem"]!!,
                    result
                )
            }

            "removeItemsFromShoppingCart" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // The plural key still carries one string, which is forwarded unparsed.
                flutterTicketManager?.removeItemsFromShoppingCart(
                    arguments["shoppingCartItems"]!!,
                    result
                )
            }

            "validateProductDataForm" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // productDataForm is required and forwarded as a string.
                flutterTicketManager?.validateProductDataForm(
                    arguments["productDataForm"]!!,
                    result
                )
            }


            "validateProduct" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, Any>
                // A mixed map: product is a string and isDirectPurchase is a Boolean, and both are
                // required.
                flutterTicketManager?.validateProduct(
                    arguments["product"]!! as String,
                    arguments["isDirectPurchase"]!! as Boolean,
                    result
                )
            }

            "addToShoppingCart" -> {
                // groupId may be absent or null and is then passed on as null; only product is
                // required.
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String?>
                flutterTicketManager?.addToShoppingCart(
                    arguments["product"]!!,
                    arguments["groupId"],
                    result
                )
            }

            "applyVoucherCode" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // voucherCode is required. Checking and applying a code use separate manager calls
                // with the same argument.
                flutterTicketManager?.applyVoucherCode(
                    arguments["voucherCode"]!!,
                    result
                )
            }

            "checkVoucher" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // Same argument shape as applyVoucherCode.
                flutterTicketManager?.checkVoucher(
                    arguments["voucherCode"]!!,
                    result
                )
            }

            "checkDeleteDependencies" -> flutterTicketManager?.checkDeleteDependencies(result)

            "purchaseShoppingCart" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String?>
                // payPalRequestId is optional and is forwarded as null when it is missing.
                flutterTicketManager?.purchaseShoppingCart(arguments["payPalRequestId"], result)
            }

            "getPurchasedTicketsV2" -> {
                // fromDate, toDate, index and maxNumber may be absent or null. The two masks and
                // forceReload must be present, with the masks as Int.
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, Any?>

                flutterTicketManager?.getPurchasedTicketsV2(
                    arguments["fromDate"] as String?,
                    arguments["toDate"] as String?,
                    arguments["index"] as Int?,
                    arguments["maxNumber"] as Int?,
                    arguments["timeFilterMask"] as Int,
                    arguments["ticketFilterMask"] as Int,
                    arguments["forceReload"] as Boolean,
                    result
                )
            }

            "activateTicket" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // The ticket is forwarded as the raw string from Dart.
                val ticket = arguments["ticket"]!!
                flutterTicketManager?.activateTicket(ticket, result)
            }

            "getBestPriceTickets" -> {
                // Unlike the other branches, the arguments here are a single string rather than a
                // map.
                val request = call.arguments as String
                flutterTicketManager?.getBestPriceTickets(request, result)
            }

            "requestTicketEntitlements" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, Any?>
                // Dart's enableDocument becomes the activateTicket parameter. It and forceReload
                // fall back to false when absent or null, while id and usage stay nullable.
                val id = arguments["id"] as String?
                val usage = arguments["usage"] as Int?
                val activateTicket = (arguments["enableDocument"] as Boolean?) ?: false
                val forceReload = (arguments["forceReload"] as Boolean?) ?: false

                // The manager's parameter order differs from the order the keys are read:
                // activateTicket comes first and id third.
                flutterTicketManager?.requestTicketEntitlements(
                    activateTicket,
                    usage,
                    id,
                    forceReload,
                    result
                )
            }

            "uploadTicketEntitlement" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // uploadData is required and passed through unchanged.
                val uploadData = arguments["uploadData"]!!
                flutterTicketManager?.uploadTicketEntitlement(uploadData, result)
            }

            "requestTicketBarcode" -> {
                // Reading the id as Number and calling toLong accepts it whether the codec
                // delivers an Int or a Long, so 7 becomes 7L either way.
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, Number>
                flutterTicketManager?.requestBarcode(arguments["id"]!!.toLong(), result)
            }

            "purchaseGuestOrder" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, Any>
                // The keys are read only when a manager exists; without one, no key is read and
                // nothing replies here.
                flutterTicketManager?.let { manager ->
                    val product = arguments["product"]!! as String
                    // voucherCode is optional. paymentProvider and paymentMethod are required Int
                    // values.
                    val voucherCode = arguments["voucherCode"] as String?
                    val paymentProvider = arguments["paymentProvider"]!! as Int
                    val paymentMethod = arguments["paymentMethod"]!! as Int

                    // Arguments are passed in a different order than they are read: voucherCode
                    // goes last, after the two payment values.
                    manager.purchaseGuestOrder(
                        product,
                        paymentProvider,
                        paymentMethod,
                        voucherCode,
                        result
                    )
                }
            }

            "getCiBoTicketDetails" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // The id stays a string here, unlike the numeric ids of the barcode and invoice
                // calls.
                flutterTicketManager?.getCiBoTicketDetails(arguments["id"]!!, result)
            }

            "downloadTariffRegionGisObjects" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // The Dart name downloadTariffRegionGisObjects maps to getTariffRegionGisObjects.
                // Both relationId and net are required strings.
                flutterTicketManager?.getTariffRegionGisObjects(
                    arguments["relationId"]!!,
                    arguments["net"]!!,
                    result
                )
            }

            "getProductFromCredit" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // creditMyTicket is required and forwarded unparsed.
                flutterTicketManager?.getProductFromCredit(arguments["creditMyTicket"]!!, result)
            }

            "getCustomerInfo" -> {
                // Needs no arguments; the manager answers result.
                flutterTicketManager?.getCustomerInfo(result)
            }

            "downloadPdfInvoice" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // The id arrives as a string and is parsed, so "123" becomes 123L. A non-numeric
                // value makes toLong throw.
                flutterTicketManager?.downloadPdfInvoice(
                    arguments["id"]!!.toLong(),
                    result
                )
            }

            "isDirectlyPurchasable" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                val productDataForm = arguments["productDataForm"]!!
                // Forwards the same productDataForm key as validateProductDataForm, but to a
                // different manager check.
                flutterTicketManager?.isDirectlyPurchasable(
                    productDataForm,
                    result
                )
            }

            "isFromTripResultPurchasable" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                val productDataForm = arguments["productDataForm"]!!
                // Same shape as isDirectlyPurchasable, but for the trip-result product path.
                flutterTicketManager?.isFromTripResultPurchasable(
                    productDataForm,
                    result
                )
            }

            "getSubscriptionInfo" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // ticketClass is required. getSubscriptionContractEnd below uses the same key.
                flutterTicketManager?.getSubscriptionInfo(
                    arguments["ticketClass"]!!,
                    result
                )
            }

            "getSubscriptionContractEnd" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // Same argument as getSubscriptionInfo, but for a different manager query.
                flutterTicketManager?.getSubscriptionContractEnd(
                    arguments["ticketClass"]!!,
                    result
                )
            }

            "sendCancelSubscriptionRequest" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // ticketId is required and forwarded as a string.
                flutterTicketManager?.sendCancelSubscriptionRequest(
                    arguments["ticketId"]!!,
                    result
                )
            }

            "getFavouriteProducts" -> {
                // Takes no arguments; the reply comes from the manager.
                flutterTicketManager?.getFavouriteProducts(result)
            }

            "addFavouriteProduct" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String?>
                // userId is optional. A missing or null value becomes -1, and "42" becomes 42L; a
                // non-numeric string throws.
                flutterTicketManager?.addFavouriteProduct(
                    arguments["product"]!!,
                    arguments["userId"]?.toLong() ?: -1,
                    result,
                )
            }

            "deleteFavouriteProduct" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // Only product is needed to delete a favourite, with no userId.
                flutterTicketManager?.deleteFavouriteProduct(
                    arguments["product"]!!,
                    result,
                )
            }

            "deleteExternalProduct" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // The Dart name deleteExternalProduct maps to deleteSavedExternalProduct, keyed by
                // externalMyTicketId.
                flutterTicketManager?.deleteSavedExternalProduct(
                    arguments["externalMyTicketId"]!!,
                    result,
                )
            }

            "saveExternalProduct" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String?>
                // Uses the same userId fallback to -1 as addFavouriteProduct.
                flutterTicketManager?.saveExternalProduct(
                    arguments["product"]!!,
                    arguments["userId"]?.toLong() ?: -1,
                    result,
                )
            }

            "getFederatedActivationAuthorities" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // The base URL comes from Dart on each call rather than from init.
                flutterTicketManager?.getFederatedActivationAuthorities(
                    arguments["federatedActivationBaseUrl"]!!,
                    result,
                )
            }

            "getVersionNumber" -> result.success("1.5.12")

            "getLogFilePaths" -> result.success(
                TicketManagerFactory.getLogFilePaths(context)
            )

            "setConsoleLoggingEnabled" -> {
                // Works without init, because it goes straight to the factory. The value is
                // required even though the map type allows null.
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, Boolean?>
                // A missing or null isDebugMode makes !! throw before logging is changed.
                val isDebugMode = arguments["isDebugMode"]!!
                TicketManagerFactory.setConsoleLoggingEnabled(isDebugMode)
                result.success("")
            }

            "getSecurityStatus" -> flutterTicketManager?.getSecurityStatus(result)

            "getHomezoneList" -> flutterTicketManager?.getHomezoneList(result)

            "addMyHomezone" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // Here result is the first argument and the identifier the second, the reverse of
                // most calls.
                flutterTicketManager?.addMyHomezone(result, arguments["identifier"]!!)
            }

            "disableMyHomezone" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // Same argument order as addMyHomezone.
                flutterTicketManager?.disableMyHomezone(result, arguments["identifier"]!!)
            }

            "getMyHomezones" -> flutterTicketManager?.getMyHomezones(result)

            "confirmGuestOrder" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String?>
                // payer may be null, while ticketOwner and orderId are required.
                flutterTicketManager?.confirmGuestOrder(
                    arguments["ticketOwner"]!!,
                    arguments["payer"],
                    arguments["orderId"]!!,
                    result
                )
            }

            "validateGuestOrder" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // orderId and product are both required strings.
                flutterTicketManager?.validateGuestOrder(
                    arguments["orderId"]!!,
                    arguments["product"]!!,
                    result
                )
            }

            "getExternalProducts" -> {
                // The Dart name getExternalProducts maps to getSavedExternalProducts, which is
                // distinct from externalProductList below.
                flutterTicketManager?.getSavedExternalProducts(result)
            }

            "externalProductList" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, Boolean>
                // The required flag is passed straight through to the manager.
                val updateExternalProductList = arguments["updateExternalProductList"]!!
                flutterTicketManager?.getExternalProductList(
                    updateExternalProductList,
                    result
                )
            }

            "tripResultsProducts" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, Boolean>
                // Same flag shape as directProducts, but under the key updateProductList.
                val updateProductList = arguments["updateProductList"]!!
                flutterTicketManager?.getTripResultsProducts(
                    updateProductList,
                    result
                )
            }

            "directProducts" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, Boolean>
                val updateProductList = arguments["updateProductList"]!!
                // Uses the same updateProductList key as tripResultsProducts, but a different
                // manager list.
                flutterTicketManager?.getDirectProducts(
                    updateProductList,
                    result
                )
            }

            "sendCreateCiBoOrderPayload" -> {
                @Suppress("UNCHECKED_CAST")
                val arguments = call.arguments as Map<String, String>
                // createCiBoOrderPayload is required and forwarded as a string.
                flutterTicketManager?.sendCreateCiBoOrderPayload(
                    arguments["createCiBoOrderPayload"]!!,
                    result
                )
            }

            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the method handler is removed, so this instance no longer receives method calls
        // from the engine.
        methodChannel.setMethodCallHandler(null)
    }

    /**
     * Empty, so the activity field is not reassigned here. The manager keeps the activity it
     * received at init.
     */
    override fun onReattachedToActivityForConfigChanges(@NonNull binding: ActivityPluginBinding) {}

    override fun onAttachedToActivity(@NonNull binding: ActivityPluginBinding) {
        // This is the only place activity is assigned, so init can run once this hook has.
        activity = binding.activity
    }

    /**
     * Empty, so the activity field is left as it was.
     */
    override fun onDetachedFromActivityForConfigChanges() {}

    /**
     * Empty, so the activity field is left as it was.
     */
    override fun onDetachedFromActivity() {}
}
