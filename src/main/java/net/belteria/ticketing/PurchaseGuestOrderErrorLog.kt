/*
 * Supplies the fixed error text for a failed guest order purchase.
 */
package net.belteria.ticketing

internal object PurchaseGuestOrderErrorLog : () -> Any {
    override fun invoke() = "Error during purchase process"
}
