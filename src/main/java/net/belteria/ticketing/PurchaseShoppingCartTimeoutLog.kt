/*
 * Supplies the log text for a timeout or connection error during purchase. The text also says the
 * ticket shop should be checked for the order.
 */
package net.belteria.ticketing

internal object PurchaseShoppingCartTimeoutLog : () -> Any {
    override fun invoke() =
        "TimeOut or Connection error during purchase. Try to check if the purchase went through in the ticketshop"
}
