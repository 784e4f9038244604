/*
 * Supplies the log text for a ticket details response that is about to set the main ticket detail.
 */
package net.belteria.ticketing

internal object RefreshTicketDetailsResponseLog : () -> Any {
    override fun invoke() = "Ticketdetails has a response. Setting mainticketdetail..."
}
