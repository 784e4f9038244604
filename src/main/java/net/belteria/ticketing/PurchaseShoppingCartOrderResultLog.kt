/*
 * Builds the log line for a shopping cart order result. The line shows the
 * CreateOrderRequest.Response in its string form.
 */
package net.belteria.ticketing

import net.belteria.ticketing.http.model.shop.CreateOrderRequest

internal class PurchaseShoppingCartOrderResultLog(
    private val createOrderResponse: CreateOrderRequest.Response
) : () -> Any {
    override fun invoke() = "Order Result: $createOrderResponse"
}
