/*
 * Holds one Entry of orders awaiting activation, mirrored in a JSON file under the documents
 * folder. Every read and write goes through the currentEntry property. Its getter loads the file
 * once and caches the result, and its setter updates the cache and then rewrites or deletes the
 * file. add merges an incoming order into a stored order with the same id, setOrders replaces the
 * whole list, and clear drops everything.
 */
package net.belteria.ticketing.util.ticketstorage

import kotlinx.serialization.builtins.nullable
import net.belteria.common.io.FileManager
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.jsonNonstrict
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.util.context


class ActivationPendingPersistence {
    private val activationPendingFile =
        context.resourcesManager.createFileInDocumentsFolder("shop/storage/activation_pending_tickets.json")
    /**
     * The getter serves the cached entry when there is one. Otherwise it reads the file. The early
     * return when the file is missing skips caching, so later reads check the file again.
     */
    private var currentEntry: Entry?
        get() {
            return try {
                currentEntryBacking ?: run {
                    if (!activationPendingFile.exists()) return null
                    activationPendingFile.readText()?.let {
                        currentEntryBacking = jsonNonstrict.decodeFromString(Entry.serializer().nullable, it)
                        return currentEntryBacking
                    }
                    null
                }
            } catch (t: Throwable) {
                logger.error(t) { "Failed to decode saved tickets in file ${activationPendingFile.path()}" }
                activationPendingFile.remove()
                null
            }
        }
        set(value) {
            // The cache is set before the write, so the in-memory state stays current even when
            // the write below fails and is only logged.
            currentEntryBacking = value
            if (value == null) {
                activationPendingFile.remove()
            } else try {
                val encoded = jsonNonstrict.encodeToString(Entry.serializer(), value)
                with(activationPendingFile) {
                    create()
                    write(encoded)
                    close()
                }
            } catch (t: Throwable) {
                logger.error(t) { "Failed to save valid tickets in file ${activationPendingFile.path()}" }
            }
        }
    private var currentEntryBacking: Entry? = null

    init {
        // Takes the text before the last slash, so
        // ".../shop/storage/activation_pending_tickets.json" gives ".../shop/storage".
        val storageFolder = activationPendingFile.path().substringBeforeLast('/')
        FileManager.mkdirs(storageFolder)
    }

    fun clear() {
        currentEntry = null
    }

    /**
     * Example: stored order 7 has tickets A and B, and incoming order 7 has B and C. The result is
     * order 7 with A, B (its details extended) and C, moved to the end of the list. The entry
     * timestamp is kept.
     */
    fun add(order: OrderResult) {
        currentEntry?.let { entry ->
            var orders = entry.orders.toMutableList()
            orders.firstOrNull { it.id == order.id }?.let {
                // Add tickets of order to existing order if an order with ID exists
                orders.remove(it)

                var tickets = it.tickets.toMutableList()
                val existingTicketIds = tickets.map { it.id }.toHashSet()
                val newTicketIds = order.tickets.map { it.id }.toHashSet()

                // The intersection has to be taken before the subtraction below, which leaves only
                // the ids not already stored.
                val intersection = newTicketIds.filter { it in existingTicketIds }
                newTicketIds -= existingTicketIds
                newTicketIds.forEach { tickets.add(order.tickets.first { ticket -> ticket.id == it }) }

                // Update details of intersecting tickets
                intersection.forEach { ticketId ->
                    val existingTicket = tickets.first { ticket -> ticket.id == ticketId }
                    val incomingTicket = order.tickets.first { ticket -> ticket.id == ticketId }
                    // Replaces the ticket at its position. Null details count as empty, and
                    // duplicate details are not removed.
                    tickets[tickets.indexOfFirst { ticket -> ticket.id == ticketId }] =
                        existingTicket.copy(details = (existingTicket.details ?: listOf()) + (incomingTicket.details
                            ?: listOf()))
                }
                orders.add(it.copy(tickets = tickets))
            } ?: orders.add(order)
            currentEntry = entry.copy(orders = orders.toList())
        } ?: run {
            currentEntry = Entry(timestamp = DateTime(), orders = listOf(order))
        }
    }

    /**
     * Returns null, not an empty list, when nothing is stored.
     */
    fun getOrders(): List<OrderResult>? = currentEntry?.orders

    fun setOrders(orders: List<OrderResult>) {
        // An empty list deletes the file instead of storing an entry with no orders.
        if (orders.isEmpty()) {
            clear()
            return
        }
        currentEntry?.let {
            // Replacing the orders keeps the entry's original timestamp.
            it.copy(orders = orders).let { entry -> currentEntry = entry }
        } ?: run {
            currentEntry = Entry(timestamp = DateTime(), orders = orders)
        }
    }
}
