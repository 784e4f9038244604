/*
 * Sends the shop calls through HTTP.TicketShopModule, building each payload from the arguments.
 * Each Result becomes a (value, error) pair, or for homezone changes just an error. The shop URL
 * is generated anew for every call, and voucher checks use their own URL. Homezone lists and
 * customer info are cached; adding or disabling a homezone drops only the cached list of the
 * customer's own zones. Purchased tickets also pass through TicketStorage, which can answer a
 * query from stored orders and is updated after each fetch.
 */
package net.belteria.ticketing.provider.network

import net.belteria.common.util.DateTime
import net.belteria.ticketing.api.CreateGuestOrderProvider
import net.belteria.ticketing.api.Payer
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.CustomerInfo
import net.belteria.ticketing.data.shop.DeleteDependencies
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.PaymentMethod
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.http.HTTP
import net.belteria.ticketing.http.errorOrNull
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest
import net.belteria.ticketing.http.model.shop.CancelSubscriptionRequest
import net.belteria.ticketing.http.model.shop.CiBoTicketDetails
import net.belteria.ticketing.http.model.shop.ConfirmGuestOrderRequest
import net.belteria.ticketing.http.model.shop.CreateCiBoOrderRequest
import net.belteria.ticketing.http.model.shop.CreateOrderRequest
import net.belteria.ticketing.http.model.shop.DetailOrder
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.http.model.shop.PdfInvoiceRequest
import net.belteria.ticketing.http.model.shop.QRCodeRequest
import net.belteria.ticketing.http.model.shop.QuotaTicketInfo
import net.belteria.ticketing.http.model.shop.SubscriptionContractEndRequest
import net.belteria.ticketing.http.model.shop.SubscriptionInfoRequest
import net.belteria.ticketing.http.model.shop.ValidateGuestOrderRequest
import net.belteria.ticketing.http.model.shop.VoucherStatusRequest
import net.belteria.ticketing.http.model.shop.convert
import net.belteria.ticketing.http.model.shop.homezones.Homezone
import net.belteria.ticketing.util.Cache
import net.belteria.ticketing.util.ticketstorage.TicketStorage

/**
 * The shop calls of the ticket manager: each builds the request from its arguments, calls the
 * shop at [shopBackend] and hands back the answer's value or the error.
 */
class DefaultShopNetworkProvider(private val shopBackend: ShopBackend) {

    /** The orders found for a query of [requestPurchasedTicketsV2], or the error. */
    data class PurchasedTickets(
        val orderResults: List<OrderResult>?,
        val error: TicketingError?,
    )

    /**
     * Calls generateShopUrl on every access, so each request uses the URL the backend gives at
     * that moment.
     */
    private val shopUrl: String
        get() = shopBackend.generateShopUrl()

    /**
     * When errorOrNull gives an error, the result is (null, error). Otherwise [value] maps the
     * response and may return null, which gives (null, null).
     */
    private fun <T, R> Result<T>.toPair(value: (T) -> R?): Pair<R?, TicketingError?> =
        errorOrNull()?.let { null to it } ?: (value(getOrThrow()) to null)

    /**
     * A null Orders in the answer becomes an empty list, so success always gives a non-null list.
     */
    suspend fun activateTickets(
        accessToken: String,
        tickets: List<ActivateTicketRequest.ActivationTicket>
    ): Pair<List<OrderResult>?, TicketingError?> =
        HTTP.TicketShopModule.activateTicket(ActivateTicketRequest.Payload(tickets), accessToken, shopUrl)
            .toPair { it.orders ?: listOf() }

    /**
     * Returns null on success. Only then is the cached list of the customer's homezones dropped;
     * the full homezone list stays cached.
     */
    suspend fun addHomezone(accessToken: String, identifier: String): TicketingError? {
        val error = HTTP.TicketShopModule.addMyHomezone(accessToken, shopUrl, identifier).errorOrNull()
        if (error == null) Cache.remove(Cache.Keys.myHomezones)
        return error
    }

    /**
     * Works like addHomezone: it returns null on success and then drops the cached list of the
     * customer's own homezones.
     */
    suspend fun disableHomezone(accessToken: String, identifier: String): TicketingError? {
        val error = HTTP.TicketShopModule.disableMyHomezone(accessToken, shopUrl, identifier).errorOrNull()
        if (error == null) Cache.remove(Cache.Keys.myHomezones)
        return error
    }

    /**
     * Answers from the cache when an entry is present. Otherwise the fetched list is cached on
     * success; errors are never cached.
     */
    suspend fun getHomezoneList(accessToken: String): Pair<List<Homezone>?, TicketingError?> {
        Cache.get<List<Homezone>>(Cache.Keys.homezoneList)?.let { return it to null }
        return HTTP.TicketShopModule.getHomezoneList(accessToken, shopUrl).toPair {
            it.also { list -> Cache.put(Cache.Keys.homezoneList, list, Cache.TTL.fiveMinutes) }
        }
    }

    /**
     * Cached under its own key, which addHomezone and disableHomezone clear when they succeed.
     */
    suspend fun getMyHomezones(accessToken: String): Pair<List<Homezone>?, TicketingError?> {
        Cache.get<List<Homezone>>(Cache.Keys.myHomezones)?.let { return it to null }
        return HTTP.TicketShopModule.getMyHomezones(accessToken, shopUrl).toPair {
            it.also { list -> Cache.put(Cache.Keys.myHomezones, list, Cache.TTL.fiveMinutes) }
        }
    }

    /**
     * Authenticates with an authKey rather than an access token and returns the whole answer,
     * whose Success defaults to false.
     */
    suspend fun cancelSubscription(ticketId: String, authKey: String): Pair<CancelSubscriptionRequest.Response?, TicketingError?> =
        HTTP.TicketShopModule.cancelSubscription(CancelSubscriptionRequest.Payload(ticketId), authKey, shopUrl).toPair { it }

    /**
     * Uses the backend's voucher URL, not the shop URL, and sends the backend's client along with
     * the code. The answer is turned into a Voucher by toVoucher.
     */
    suspend fun checkVoucherStatus(voucherCode: String, accessToken: String): Pair<Voucher?, TicketingError?> =
        HTTP.TicketShopModule.requestVoucherStatus(
            VoucherStatusRequest.Payload(voucherCode, shopBackend.client),
            accessToken,
            shopBackend.generateVoucherUrl()
        ).toPair { it.toVoucher() }

    /**
     * Needs no token. Both persons are converted to the shop's Payer, and the payload takes the
     * payer before the ticket owner, the reverse of this method's parameter order.
     */
    suspend fun confirmGuestOrder(orderId: String, ticketOwner: Payer, payer: Payer): Pair<CreateOrderRequest.Response?, TicketingError?> =
        HTTP.TicketShopModule.confirmGuestOrder(
            ConfirmGuestOrderRequest.Payload(orderId, payer.convert(), ticketOwner.convert()),
            shopUrl
        ).toPair { it }

    /**
     * Wraps the single order in a list and sends only the voucher number. The payment method goes
     * as its enum ordinal, so reordering the PaymentMethod entries changes the value sent. No
     * token is used.
     */
    suspend fun createGuestOrder(
        order: Order,
        voucher: Voucher?,
        provider: CreateGuestOrderProvider,
        paymentMethod: PaymentMethod
    ): Pair<CreateOrderRequest.Response?, TicketingError?> =
        HTTP.TicketShopModule.createGuestOrder(
            CreateOrderRequest.Payload(listOf(order), voucher?.voucherNumber),
            provider,
            paymentMethod.ordinal,
            shopUrl
        ).toPair { it }

    /**
     * Sends all the orders in one payload together with the optional voucher number and PayPal
     * request id.
     */
    suspend fun createOrders(
        orders: List<Order>,
        voucher: Voucher?,
        payPalRequestId: String?,
        accessToken: String
    ): Pair<CreateOrderRequest.Response?, TicketingError?> =
        HTTP.TicketShopModule.createOrder(
            CreateOrderRequest.Payload(orders, voucher?.voucherNumber, payPalRequestId),
            accessToken,
            shopUrl
        ).toPair { it }

    /**
     * Passes on only the dependencies; an answer without them gives (null, null).
     */
    suspend fun requestCheckDeleteDependecies(accessToken: String): Pair<DeleteDependencies?, TicketingError?> =
        HTTP.TicketShopModule.requestCheckDeleteDependencies(accessToken, shopUrl).toPair { it.dependencies }

    /**
     * Authenticated by authKey; the answer is passed on whole.
     */
    suspend fun requestCiBoTicketDetails(ticketId: String, authKey: String): Pair<CiBoTicketDetails?, TicketingError?> =
        HTTP.TicketShopModule.requestCiBoTicketDetails(ticketId, authKey, shopUrl).toPair { it }

    /**
     * Copies each field of the app's payload into the request payload by name, so a field added to
     * one must also be copied here.
     */
    suspend fun requestCreateCiBoOrder(payload: CreateCiBoOrderPayload, authKey: String): Pair<CreateCiBoOrderRequest.Response?, TicketingError?> =
        HTTP.TicketShopModule.createCiBoOrder(
            CreateCiBoOrderRequest.Payload(
                isCancel = payload.isCancel,
                payId = payload.payId,
                subjectId = payload.subjectId,
                orderId = payload.orderId,
                client = payload.client,
                payPalRequestId = payload.payPalRequestId,
                voucher = payload.voucher,
                numAdults = payload.numAdults,
                numChildren = payload.numChildren,
                numBikes = payload.numBikes,
            ),
            authKey,
            shopUrl
        ).toPair { it }

    /**
     * The payload goes through unchanged. A null Orders gives (null, null), unlike
     * activateTickets.
     */
    suspend fun requestCreateOrderResult(payload: CreateOrderResultPayload, accessToken: String): Pair<List<OrderResult>?, TicketingError?> =
        HTTP.TicketShopModule.createOrderResult(payload, accessToken, shopUrl).toPair { it.orders }

    /**
     * The customer is cached only when present. An answer without one gives (null, null), and the
     * next call asks the server again.
     */
    suspend fun requestCustomerInfos(accessToken: String): Pair<CustomerInfo?, TicketingError?> {
        Cache.get<CustomerInfo>(Cache.Keys.customerInfo)?.let { return it to null }
        return HTTP.TicketShopModule.requestPaymentInfo(accessToken, shopUrl).toPair {
            it.customer?.also { customer -> Cache.put(Cache.Keys.customerInfo, customer, Cache.TTL.fiveMinutes) }
        }
    }

    /**
     * The answer itself is the order result, passed on whole.
     */
    suspend fun requestDetailOrder(orderId: Long, accessToken: String): Pair<OrderResult?, TicketingError?> =
        HTTP.TicketShopModule.getDetailOrder(DetailOrder.Payload(orderId), accessToken, shopUrl).toPair { it }

    /**
     * Returns the Pdf string undecoded.
     */
    suspend fun requestPdfInvoice(orderId: Long, accessToken: String): Pair<String?, TicketingError?> =
        HTTP.TicketShopModule.requestPdfInvoice(PdfInvoiceRequest.Payload(orderId), accessToken, shopUrl).toPair { it.pdf }

    /**
     * The orders that match the query: the stored ones unless [forceReload], otherwise (or when
     * none are stored) from the shop, which are then stored and their barcodes kept.
     */
    suspend fun requestPurchasedTicketsV2(
        from: DateTime?,
        to: DateTime?,
        index: Int?,
        max: Int?,
        timeFilterMask: Int,
        ticketFilterMask: Int,
        accessToken: String,
        forceReload: Boolean
    ): PurchasedTickets {
        // The same payload is passed to the storage read, the request and the storage write.
        val payload = ListOrdersV2Request.Payload(from, to, index, max, timeFilterMask, ticketFilterMask)
        // With forceReload the stored orders are not read, but the fresh orders still replace them
        // below.
        if (!forceReload) {
            TicketStorage.getTickets(payload, shopBackend, accessToken)?.let {
                // Stored orders go through the same pending-activation merge as fetched ones.
                return PurchasedTickets(TicketStorage.mergePendingActivationTickets(it, shopBackend, accessToken), null)
            }
        }
        val result = HTTP.TicketShopModule.requestListOrdersV2(payload, accessToken, shopUrl)
        // A failed request returns only the error and leaves storage untouched.
        result.errorOrNull()?.let { return PurchasedTickets(null, it) }
        val orders = result.getOrThrow().listOrdersResults
        // Orders are stored first, then their barcodes are updated, then pending activations are
        // cleaned up against these orders; the merge runs last, after the clean-up.
        TicketStorage.setTickets(orders, payload)
        TicketStorage.updateBarcodes(orders, shopBackend, accessToken)
        TicketStorage.cleanUpActivationPendingTickets(orders)
        return PurchasedTickets(TicketStorage.mergePendingActivationTickets(orders, shopBackend, accessToken), null)
    }

    /**
     * Sends the ticket detail id and reduces the answer to its QrCode.
     */
    suspend fun requestQRCode(id: Long, accessToken: String): Pair<String?, TicketingError?> =
        HTTP.TicketShopModule.requestQRCode(QRCodeRequest.Payload(id), accessToken, shopUrl).toPair { it.qrCode }

    /**
     * An answer without quota tickets gives an empty list.
     */
    suspend fun requestQuotaTicketInfo(accessToken: String): Pair<List<QuotaTicketInfo>?, TicketingError?> =
        HTTP.TicketShopModule.requestQuotaTickets(accessToken, shopUrl).toPair { it.quotaTickets }

    /**
     * Sends the ticket class with an authKey and reduces the answer to its contract end date.
     */
    suspend fun requestSubscriptionContractEnd(ticketClass: String, authKey: String): Pair<DateTime?, TicketingError?> =
        HTTP.TicketShopModule.requestSubscriptionContractEnd(SubscriptionContractEndRequest.Payload(ticketClass), authKey, shopUrl)
            .toPair { it.subscriptionContractEndDate }

    /**
     * Sends the ticket class with an authKey and returns the whole answer.
     */
    suspend fun requestSubscriptionInfo(ticketClass: String, authKey: String): Pair<SubscriptionInfoRequest.Response?, TicketingError?> =
        HTTP.TicketShopModule.requestSubscriptionInfo(SubscriptionInfoRequest.Payload(ticketClass), authKey, shopUrl).toPair { it }

    /**
     * Needs no token; the answer is passed on whole.
     */
    suspend fun validateGuestOrder(orderId: String): Pair<ValidateGuestOrderRequest.Response?, TicketingError?> =
        HTTP.TicketShopModule.validateGuestOrder(ValidateGuestOrderRequest.Payload(orderId), shopUrl).toPair { it }
}
