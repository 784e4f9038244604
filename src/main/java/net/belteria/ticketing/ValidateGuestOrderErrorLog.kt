/*
 * Supplies the fixed error text for a failed guest order validation.
 */
package net.belteria.ticketing

internal object ValidateGuestOrderErrorLog : () -> Any {
    override fun invoke() = "Error during guest order validation process"
}
