/*
 * Bridges the Flutter plugin to a TicketManager. The plugin first sets the manager, activity and
 * event sink, then calls one method per channel call. Most methods decode their JSON arguments
 * into ticketing models, run the manager call through answer() and send back its JSON. A few run
 * at once on the caller's thread: the setters, login, logout, the clears, getAccessToken,
 * getSecurityStatus and shoppingCart. An argument that does not decode is answered with the error
 * JSON from invalid(), and the manager is not called.
 */
package net.belteria.ticket_plugin

import android.app.Activity

import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel.Result

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer

import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.LibResult
import net.belteria.ticketing.Product
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.api.CreateGuestOrderProvider
import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.api.Payer
import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.PaymentMethod
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.jsonTicketingParser

/**
 * Hands the plugin's calls to the TicketManager that init made and answers Dart with the JSON of
 * the manager's result (errors too, as the error JSON). Manager calls run in the background;
 * answers go out on the activity's UI thread.
 */
class FlutterTicketManager {
    /**
     * Must be set through setTicketManager before any other method that uses it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var ticketManager: TicketManager
    /**
     * Background answers are posted through this activity's runOnUiThread.
     */
    private var activity: Activity? = null
    private var eventSink: EventSink? = null
    /**
     * SupervisorJob keeps one failing call from cancelling the scope and the calls running beside
     * it; blocks run on the IO dispatcher's threads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun setTicketManager(ticketManager: TicketManager) {
        this.ticketManager = ticketManager
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Null is accepted, so the sink can be cleared.
     */
    fun setEventSink(eventSink: EventSink?) {
        this.eventSink = eventSink
    }

    /**
     * Runs block in a new coroutine on scope and hands its value to result.success on the UI
     * thread, where Flutter expects method channel replies; each channel call gets its own launch,
     * so calls run concurrently and may finish out of order.
     */
    private fun answer(result: Result, block: suspend () -> Any?) {
        scope.launch {
            val value = block()
            activity?.runOnUiThread { result.success(value) }
        }
    }

    /** The error JSON for an argument that does not decode. */
    private fun invalid(name: String) =
        LibResult.error<Unit>(TicketingErrorCodes.InternalError, "invalid $name").toJson()

    /** The decoded argument, or null when [text] does not decode. */
    private fun <T> decode(serializer: KSerializer<T>, text: String): T? = try {
        // Uses the same lenient parser as the models, which ignores unknown keys, so extra fields
        // in the Dart JSON are dropped.
        jsonTicketingParser.decodeFromString(serializer, text)
    } catch (e: IllegalArgumentException) {
        // kotlinx.serialization's SerializationException extends IllegalArgumentException, so both
        // malformed JSON and missing required fields end here.
        null
    }

    /**
     * Read synchronously on the caller's thread, not through answer().
     */
    val shoppingCart: String?
        get() = ticketManager.getShoppingCart().toJson()

    fun setLanguage(code: String) {
        // Set on the TicketManager class itself rather than on ticketManager, so it works even
        // before setTicketManager.
        TicketManager.selectedLanguage = code
    }

    fun login(token: String, expiresInMs: Long) = ticketManager.login(token, expiresInMs)

    fun logout() = ticketManager.logout()

    /**
     * Answered at once on the calling thread; no coroutine is launched.
     */
    fun getAccessToken(result: Result) = result.success(ticketManager.getAccessToken())

    fun clearVoucher() = ticketManager.clearVoucher()

    fun clearShoppingCart() = ticketManager.clearShoppingCart()

    fun clearCache() = ticketManager.clearCache()

    fun getSecurityStatus(result: Result) = result.success(ticketManager.securityStatus.toJson())

    fun getDirectProducts(updateProductList: Boolean, result: Result) = answer(result) {
        ticketManager.getProductList(updateProductList).toJson()
    }

    fun getTripResultsProducts(updateProductList: Boolean, result: Result) = answer(result) {
        ticketManager.getTripResultsProductList(updateProductList).toJson()
    }

    fun getExternalProductList(updateProductList: Boolean, result: Result) = answer(result) {
        ticketManager.getExternalProductList(updateProductList).toJson()
    }

    fun isDirectlyPurchasable(productDataForm: String, result: Result) = answer(result) {
        // A form that does not decode answers false, not the error JSON that the validate methods
        // send.
        DefaultProductDataForm.fromJson(productDataForm)?.let { ticketManager.isDirectlyPurchasable(it) } ?: false
    }

    fun isFromTripResultPurchasable(productDataForm: String, result: Result) = answer(result) {
        DefaultProductDataForm.fromJson(productDataForm)?.let { ticketManager.isFromTripResultPurchasable(it) } ?: false
    }

    fun validateProduct(product: String, isDirectPurchase: Boolean, result: Result) = answer(result) {
        // Shared by the methods below: when Product.fromJson yields null, the manager is not
        // called and Dart gets the JSON of LibResult.error with TicketingErrorCodes.InternalError
        // and the message "invalid product".
        Product.fromJson(product)?.let { ticketManager.validateProduct(it, isDirectPurchase).toJson() } ?: invalid("product")
    }

    fun validateProductDataForm(productDataForm: String, result: Result) = answer(result) {
        DefaultProductDataForm.fromJson(productDataForm)?.let { ticketManager.validateProductDataForm(it).toJson() }
            ?: invalid("productDataForm")
    }

    fun addToShoppingCart(product: String, groupId: String?, result: Result) = answer(result) {
        Product.fromJson(product)?.let { ticketManager.addProductToShoppingCart(it, groupId).toJson() } ?: invalid("product")
    }

    fun removeItemFromShoppingCart(shoppingCartItem: String, result: Result) = answer(result) {
        // The manager's return value is not sent; a success answers an empty string.
        ShoppingCartItem.fromJson(shoppingCartItem)?.let { ticketManager.removeItemFromShoppingCart(it); "" }
            ?: invalid("shoppingCartItem")
    }

    fun removeItemsFromShoppingCart(shoppingCartItems: String, result: Result) = answer(result) {
        // The whole list is decoded with fromJsonList first; if that yields null, no item is
        // removed.
        ShoppingCartItem.fromJsonList(shoppingCartItems)?.let { ticketManager.removeItemsFromShoppingCart(it); "" }
            ?: invalid("shoppingCartItems")
    }

    fun applyVoucherCode(voucherCode: String, result: Result) = answer(result) {
        ticketManager.applyVoucher(voucherCode).toJson()
    }

    fun checkVoucher(voucherCode: String, result: Result) = answer(result) {
        ticketManager.checkVoucher(voucherCode).toJson()
    }

    fun purchaseShoppingCart(payPalRequestId: String?, result: Result) = answer(result) {
        // A null PayPal request id is passed on as an empty string.
        ticketManager.purchaseShoppingCart(payPalRequestId ?: "").toJson()
    }

    fun sendCreateOrderResultPayload(payload: String, result: Result) = answer(result) {
        CreateOrderResultPayload.fromJson(payload)?.let { ticketManager.sendCreateOrderResultPayload(it).toJson() }
            ?: invalid("createOrderResultPayload")
    }

    fun sendCreateCiBoOrderPayload(payload: String, result: Result) = answer(result) {
        CreateCiBoOrderPayload.fromJson(payload)?.let { ticketManager.sendCreateCiBoOrderPayload(it).toJson() }
            ?: invalid("createCiBoOrderPayload")
    }

    fun purchaseGuestOrder(product: String, provider: Int, method: Int, voucherCode: String?, result: Result) = answer(result) {
        Product.fromJson(product)?.let {
            // The provider and method integers are turned into their enums by fromInt before the
            // call.
            ticketManager.purchaseGuestOrder(
                it, CreateGuestOrderProvider.fromInt(provider), PaymentMethod.fromInt(method), voucherCode
            ).toJson()
        } ?: invalid("product")
    }

    fun validateGuestOrder(orderId: String, product: String, result: Result) = answer(result) {
        Product.fromJson(product)?.let { ticketManager.validateGuestOrder(orderId, it).toJson() } ?: invalid("product")
    }

    fun confirmGuestOrder(ticketOwner: String, payer: String?, orderId: String, result: Result) = answer(result) {
        // return@answer leaves only the lambda, so the error JSON becomes the answer and the
        // manager is not called.
        val owner = decode(Payer.serializer(), ticketOwner) ?: return@answer invalid("ticketOwner")
        // A null payer stays null and is passed on; a payer that is given but does not decode
        // stops the call with invalid("payer").
        val payerValue = payer?.let { decode(Payer.serializer(), it) ?: return@answer invalid("payer") }
        ticketManager.confirmGuestOrder(
            orderId,
            owner,
            payerValue
        ).toJson()
    }

    fun getBestPriceTickets(orderId: String, result: Result) = answer(result) {
        ticketManager.getBestPriceTickets(orderId).toJson()
    }

    /**
     * orderId is a Long here, while the guest-order methods take it as a String.
     */
    fun downloadPdfInvoice(orderId: Long, result: Result) = answer(result) {
        ticketManager.downloadPdfInvoice(orderId).toJson()
    }

    fun getCustomerInfo(result: Result) = answer(result) {
        ticketManager.getCustomerInfo().toJson()
    }

    fun checkDeleteDependencies(result: Result) = answer(result) {
        ticketManager.checkDeleteDependencies().toJson()
    }

    fun getPurchasedTicketsV2(
        fromDate: String?, toDate: String?, index: Int?, maxNumber: Int?,
        timeFilterMask: Int, ticketFilterMask: Int, forceReload: Boolean, result: Result
    ) = answer(result) {
        // The manager takes the masks first and the dates last, unlike this method's parameter
        // order; null dates are passed as null without parsing.
        ticketManager.getPurchasedTicketsV2(
            timeFilterMask, ticketFilterMask, index, maxNumber,
            fromDate?.let { ISO8601Formatter.parse(it) }, toDate?.let { ISO8601Formatter.parse(it) }, forceReload
        ).toJson()
    }

    fun activateTicket(ticket: String, result: Result) = answer(result) {
        // A ticket that does not decode as a PurchasedMyTicket answers invalid("ticket") and
        // nothing is activated.
        PurchasedMyTicket.fromJson(ticket)?.let { ticketManager.activateTicket(it).toJson() } ?: invalid("ticket")
    }

    fun requestBarcode(id: Long, result: Result) = answer(result) {
        ticketManager.getTicketBarcode(id).toJson()
    }

    fun getCiBoTicketDetails(id: String, result: Result) = answer(result) {
        ticketManager.getCiBoTicketDetails(id).toJson()
    }

    fun getProductFromCredit(creditMyTicket: String, result: Result) = answer(result) {
        CreditMyTicket.fromJson(creditMyTicket)?.let { ticketManager.getProductFromCredit(it).toJson() } ?: invalid("creditMyTicket")
    }

    fun requestTicketEntitlements(enableDocument: Boolean, usage: Int?, id: String?, forceReload: Boolean, result: Result) =
        answer(result) {
            // A null id is passed on as an empty string.
            ticketManager.requestTicketEntitlement(enableDocument, usage, id ?: "", forceReload).toJson()
        }

    fun uploadTicketEntitlement(uploadData: String, result: Result) = answer(result) {
        // Decoded with decode() rather than a fromJson helper, so an upload that does not decode
        // answers invalid("uploadData").
        val data = decode(EntitlementUploadData.serializer(), uploadData) ?: return@answer invalid("uploadData")
        ticketManager.uploadTicketEntitlement(
            data
        ).toJson()
    }

    fun getSubscriptionInfo(ticketClass: String, result: Result) = answer(result) {
        ticketManager.getSubscriptionInfo(ticketClass).toJson()
    }

    fun getSubscriptionContractEnd(ticketClass: String, result: Result) = answer(result) {
        ticketManager.getSubscriptionContractEnd(ticketClass).toJson()
    }

    fun sendCancelSubscriptionRequest(ticketId: String, result: Result) = answer(result) {
        ticketManager.sendCancelSubscriptionRequest(ticketId).toJson()
    }

    fun getHomezoneList(result: Result) = answer(result) {
        ticketManager.getHomezoneList().toJson()
    }

    fun getMyHomezones(result: Result) = answer(result) {
        ticketManager.getMyHomezones().toJson()
    }

    /**
     * Takes result first, unlike the other answering methods.
     */
    fun addMyHomezone(result: Result, identifier: String) = answer(result) {
        ticketManager.addHomezone(identifier).toJson()
    }

    fun disableMyHomezone(result: Result, identifier: String) = answer(result) {
        ticketManager.disableHomezone(identifier).toJson()
    }

    fun getFavouriteProducts(result: Result) = answer(result) {
        ticketManager.getFavouriteProducts().toJson()
    }

    /**
     * userId is passed on with the decoded product; only the product is checked for decoding.
     */
    fun addFavouriteProduct(product: String, userId: Long, result: Result) = answer(result) {
        Product.fromJson(product)?.let { ticketManager.addFavouriteProduct(it, userId).toJson() } ?: invalid("product")
    }

    fun deleteFavouriteProduct(product: String, result: Result) = answer(result) {
        Product.fromJson(product)?.let { ticketManager.deleteFavouriteProduct(it).toJson() } ?: invalid("product")
    }

    fun getSavedExternalProducts(result: Result) = answer(result) {
        ticketManager.getExternalProducts().toJson()
    }

    fun saveExternalProduct(product: String, userId: Long, result: Result) = answer(result) {
        Product.fromJson(product)?.let { ticketManager.saveExternalProduct(it, userId).toJson() } ?: invalid("product")
    }

    fun deleteSavedExternalProduct(externalMyTicketId: String, result: Result) = answer(result) {
        ticketManager.deleteExternalProduct(externalMyTicketId).toJson()
    }

    fun getTariffRegionGisObjects(relationId: String, net: String, result: Result) = answer(result) {
        ticketManager.getTariffRegionGisObjects(relationId, net).toJson()
    }

    fun getFederatedActivationAuthorities(federatedActivationBaseUrl: String, result: Result) = answer(result) {
        ticketManager.getFederatedActivationAuthorities(federatedActivationBaseUrl).toJson()
    }
}
