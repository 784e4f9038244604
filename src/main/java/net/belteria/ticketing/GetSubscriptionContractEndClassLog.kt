/*
 * Builds a log line naming the ticket class of a contract-end lookup.
 */
package net.belteria.ticketing

internal class GetSubscriptionContractEndClassLog(
    private val ticketClass: String
) : () -> Any {
    override fun invoke() = "for ticketclass: $ticketClass"
}
