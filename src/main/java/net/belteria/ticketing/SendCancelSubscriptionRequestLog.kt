/*
 * Builds a log line naming the ticket ID of a cancel-subscription request.
 */
package net.belteria.ticketing

internal class SendCancelSubscriptionRequestLog(
    private val ticketId: String
) : () -> Any {
    override fun invoke() = "for ticketId: $ticketId"
}
