/*
 * Builds the log line for a guest order result. The line shows the CreateOrderRequest.Response in
 * its string form.
 */
package net.belteria.ticketing

import net.belteria.ticketing.http.model.shop.CreateOrderRequest

internal class PurchaseGuestOrderResultLog(
    private val createOrderResponse: CreateOrderRequest.Response
) : () -> Any {
    override fun invoke() = "Guest Order Result: $createOrderResponse"
}
