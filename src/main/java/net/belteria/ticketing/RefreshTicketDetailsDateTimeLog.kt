/*
 * Supplies the log text for trying to update the date and time from ticket details.
 */
package net.belteria.ticketing

internal object RefreshTicketDetailsDateTimeLog : () -> Any {
    override fun invoke() = "Try to update datetime from ticketdetails..."
}
