/*
 * Supplies the log text for a purchase that was confirmed by finding it in the order list.
 */
package net.belteria.ticketing

internal object PurchaseShoppingCartFoundLog : () -> Any {
    override fun invoke() = "Purchase went through. We found it in the order list"
}
