/*
 * Supplies the log text for sending a ticket details request.
 */
package net.belteria.ticketing

internal object RefreshTicketDetailsRequestingLog : () -> Any {
    override fun invoke() = "Requesting Ticketdetails..."
}
