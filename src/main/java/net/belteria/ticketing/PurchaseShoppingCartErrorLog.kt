/*
 * Supplies the fixed error text for a failed shopping cart purchase.
 */
package net.belteria.ticketing

internal object PurchaseShoppingCartErrorLog : () -> Any {
    override fun invoke() = "Error during purchase process"
}
