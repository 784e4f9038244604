package net.belteria.ticketing.provider.offline

import net.belteria.ticketing.data.shop.MyTicket

/** Keeps the user's tickets on the device, so they show offline. */
interface MyTicketOfflineProvider {
    /**
     * The tickets' barcodes are kept here, apart from the ticket list.
     */
    val barcodeOfflineProvider: BarcodeOfflineProvider
    var myTicketsList: List<MyTicket>

    /**
     * Drops every stored ticket.
     */
    fun clearTickets()

    /** Drops the tickets whose validity is over (and their barcodes). */
    fun clearInvalidTickets()

    /** Adds the tickets not stored yet. */
    fun addNewTickets(myTickets: List<MyTicket>)
}
