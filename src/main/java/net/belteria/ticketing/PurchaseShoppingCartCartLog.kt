/*
 * Reads TicketManager.currentShoppingCart each time it is invoked, so the text shows the cart as
 * it is then.
 */
package net.belteria.ticketing

internal object PurchaseShoppingCartCartLog : () -> Any {
    override fun invoke() = "shoppingCart: ${TicketManager.currentShoppingCart}"
}
