/*
 * Keeps a list of MyTicket objects in MultiplatformSettings as one polymorphic JSON string, read
 * once in init and rewritten by saveList after each change. addNewTickets merges a fetched list
 * into the stored one, replacing saved entries whose state differs. clearInvalidTickets drops
 * tickets with no quota left or a passed or blank validTo. It and clearTickets also delete the
 * matching barcodes through barcodeOfflineProvider.
 */
package net.belteria.ticketing.provider.offline

import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.ListSerializer
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.jsonTicketingParser
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.util.MultiplatformSettings

class MyTicketOfflineProviderImpl(override val barcodeOfflineProvider: BarcodeOfflineProvider) :
    MyTicketOfflineProvider {
    /**
     * The one key for the whole list: read in init, written in saveList and removed in
     * clearTickets and saveList.
     */
    private val myTicketOfflineListKey = "MyTicketOfflineListKey"
    private val multiplatformSettings = MultiplatformSettings()

    override var myTicketsList: List<MyTicket> = emptyList()

    init {
        val rawList = multiplatformSettings.getString(myTicketOfflineListKey)
        // An empty stored string gives an empty list; malformed JSON makes decodeFromString throw,
        // so the constructor fails.
        val list = if (rawList.isNotEmpty()) {
            jsonTicketingParser.decodeFromString(
                ListSerializer(PolymorphicSerializer(MyTicket::class)),
                rawList
            )
        } else {
            mutableListOf<MyTicket>()
        }

        myTicketsList = list
    }


    /**
     * Clears the in-memory list, the stored JSON and every barcode.
     */
    override fun clearTickets() {
        myTicketsList = mutableListOf()
        multiplatformSettings.remove(key = myTicketOfflineListKey)
        barcodeOfflineProvider.clearBarcodes()
    }

    private fun saveList() {
        // An empty list removes the stored JSON, so after clearInvalidTickets removes every ticket
        // nothing reloads on the next start.
        if (myTicketsList.isEmpty()) {
            multiplatformSettings.remove(key = myTicketOfflineListKey)
            return
        }

        val json = jsonTicketingParser.encodeToString(
            ListSerializer(PolymorphicSerializer(MyTicket::class)),
            myTicketsList
        )
        multiplatformSettings.setString(myTicketOfflineListKey, json)
    }

    /**
     * A CreditMyTicket is kept while allowedQuota > usedQuota, whatever its date. With
     * allowedQuota 5 and usedQuota 5 it falls through to the validTo check like any other ticket.
     * A blank validTo drops the ticket.
     */
    override fun clearInvalidTickets() {
        val validTickets = mutableListOf<MyTicket>()
        myTicketsList.forEach { ticket ->
            if (ticket is CreditMyTicket && ticket.allowedQuota > ticket.usedQuota) {
                validTickets.add(ticket)
            } else if (ticket.validTo.isNotEmpty()) {
                val dateNow = DateTime()
                val validToDate = ISO8601Formatter.parse(ticket.validTo) ?: DateTime()
                if (dateNow <= validToDate) {
                    validTickets.add(ticket)
                } else {
                    barcodeOfflineProvider.deleteBarcode(ticket.orderTicketId)
                }
            } else {
                barcodeOfflineProvider.deleteBarcode(ticket.orderTicketId)
            }
        }
        myTicketsList = validTickets
        saveList()
    }

    /**
     * The loop reads the original myTicketsList while removals go to the newList copy, so they
     * don't disturb iteration. Each new ticket stops at its first matching saved ticket. A
     * replaced ticket is removed and the new one appended at the end.
     */
    override fun addNewTickets(myTickets: List<MyTicket>) {
        if (myTickets.isEmpty()) {
            return
        }

        val newList = myTicketsList.toMutableList()

        myTickets.forEach { newTicket ->
            var contains = false

            for (savedTicket in myTicketsList) {
                // Credit tickets match by orderTicketId and are kept only if purchasedMyTickets
                // sizes agree. Saved with 2 and new with 3 replaces the saved entry.
                if (newTicket is CreditMyTicket && savedTicket is CreditMyTicket && newTicket.orderTicketId == savedTicket.orderTicketId) {
                    contains = newTicket.purchasedMyTickets.size == savedTicket.purchasedMyTickets.size
                    if (!contains) {
                        newList.remove(savedTicket)
                    }
                    break
                }

                // Non-"CiBo" purchased tickets match by orderTicketDetailId.
                if (newTicket is PurchasedMyTicket &&
                    savedTicket is PurchasedMyTicket &&
                    newTicket.productType != "CiBo" &&
                    savedTicket.productType != "CiBo" &&
                    newTicket.orderTicketDetailId == savedTicket.orderTicketDetailId
                ) {
                    // A new ticket that has a barcode replaces a saved one that lacks it.
                    if (newTicket.barcode.isNotEmpty() && savedTicket.barcode.isEmpty()) {
                        newList.remove(savedTicket)
                        break
                    }

                    if (newTicket.canceled != savedTicket.canceled || newTicket.refunded != savedTicket.refunded) {
                        // canceled or refunded state changed: replace the saved ticket
                        if (newTicket.barcode.isEmpty()) {
                            // restore barcode
                            newTicket.barcode = savedTicket.barcode
                        }
                        newList.remove(savedTicket)
                        break
                    }
                    contains = true
                    break
                }

                // "CiBo" tickets match by ticketId instead and are replaced only when tracking
                // differs.
                if (newTicket is PurchasedMyTicket &&
                    savedTicket is PurchasedMyTicket &&
                    newTicket.productType == "CiBo" &&
                    savedTicket.productType == "CiBo" &&
                    newTicket.ticketId == savedTicket.ticketId
                ) {
                    // ticket already exists - check tracking
                    if (newTicket.tracking != savedTicket.tracking) {
                        newList.remove(savedTicket)
                        break
                    }
                    contains = true
                    break
                }
            }
            // Unmatched or replaced tickets are appended. Two unmatched equal entries in myTickets
            // are both added, since each is compared only with the original list.
            if (!contains) {
                newList.add(newTicket)
            }
        }

        myTicketsList = newList
        saveList()
    }
}
