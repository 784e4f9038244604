/*
 * Supplies the fixed log text for a ticket details error.
 */
package net.belteria.ticketing

internal object RefreshTicketDetailsErrorLog : () -> Any {
    override fun invoke() = "Ticketdetails error!"
}
