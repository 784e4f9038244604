/*
 * Supplies the log text for an already active child product that gets its ticket detail and price
 * updated.
 */
package net.belteria.ticketing

internal object RefreshTicketDetailsActiveChildLog : () -> Any {
    override fun invoke() =
        "We already have an active childproduct. Update ticketdetail and price in activechildproduct..."
}
