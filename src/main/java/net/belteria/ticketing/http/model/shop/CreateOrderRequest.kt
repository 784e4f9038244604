/*
 * Carries the order body that createOrders and createGuestOrder send and the answer both return
 * whole. The answer holds the placed orders, a redirect address, or an optional log message.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.data.shop.LogMessage
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.OrderResult

/** Orders tickets; the answer holds the orders or the payment page to go to. */
class CreateOrderRequest {
    /**
     * createGuestOrder fills only Orders and Voucher and leaves PayPalRequestId null. Voucher
     * holds only the voucher number.
     */
    @Serializable
    data class Payload(
        @SerialName("Orders") val orders: List<Order>,
        @SerialName("Voucher") val voucher: String? = null,
        @SerialName("PayPalRequestId") val payPalRequestId: String? = null,
    )

    /**
     * Every field defaults to null, so callers must check which of Orders and RedirectUrl is set.
     */
    @Serializable
    data class Response(
        @SerialName("Orders") val orders: List<OrderResult>? = null,
        @SerialName("RedirectUrl") val redirectUrl: String? = null,
        @SerialName("LogMessage") val logMessage: LogMessage? = null,
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}
