/*
 * Keeps guest orders in a JSON file under the documents folder. It uses the same cached load and
 * save through currentEntry as the activation store, including deleting the file when decoding
 * fails. Unlike that store, add appends without merging by id and refreshes the timestamp. cleanUp
 * prunes orders whose tickets have aged out, and getOrders returns an empty list rather than null
 * when nothing is stored.
 */
package net.belteria.ticketing.util.ticketstorage

import kotlinx.serialization.builtins.nullable
import net.belteria.common.io.FileManager
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.common.util.jsonNonstrict
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.extension.add
import net.belteria.ticketing.util.context


class GuestOrderPersistence {
    private val guestOrdersFile =
        context.resourcesManager.createFileInDocumentsFolder("shop/storage/guest_order_tickets.json")
    private var currentEntry: Entry?
        get() {
            return try {
                // A cached entry is returned without touching the file. A missing file returns
                // null uncached, so the file is checked again on the next read.
                currentEntryBacking ?: run {
                    if (!guestOrdersFile.exists()) return null
                    guestOrdersFile.readText()?.let {
                        currentEntryBacking = jsonNonstrict.decodeFromString(Entry.serializer().nullable, it)
                        return currentEntryBacking
                    }
                    null
                }
            } catch (t: Throwable) {
                // An undecodable file is deleted, so the next read starts empty.
                logger.error(t) { "Failed to decode saved tickets in file ${guestOrdersFile.path()}" }
                guestOrdersFile.remove()
                null
            }
        }
        set(value) {
            // The cache changes first, so a failed write still leaves memory updated.
            currentEntryBacking = value
            if (value == null) {
                guestOrdersFile.remove()
            } else try {
                val encoded = jsonNonstrict.encodeToString(Entry.serializer(), value)
                with(guestOrdersFile) {
                    create()
                    write(encoded)
                    close()
                }
            } catch (t: Throwable) {
                logger.error(t) { "Failed to save valid tickets in file ${guestOrdersFile.path()}" }
            }
        }
    private var currentEntryBacking: Entry? = null

    init {
        val storageFolder = guestOrdersFile.path().substringBeforeLast('/')
        FileManager.mkdirs(storageFolder)
    }

    fun clear() {
        currentEntry = null
    }

    /**
     * Does nothing when no entry is stored. Otherwise it rewrites the file with only the passing
     * orders and a fresh timestamp, even when no order was removed.
     */
    fun cleanUp() {
        currentEntry?.let { entry ->
            val validOrders = mutableListOf<OrderResult>()
            entry.orders.forEach { order ->
                // Keep the order only while every ticket is still within 30 of its validTo
                val valid = order.tickets.all {
                    // The current time must be strictly earlier than validTo moved forward by 30
                    // through the add extension.
                    DateTime() < ISO8601Formatter.parse(it.validTo!!)!!.add(30)
                }
                if (valid) {
                    validOrders.add(order)
                }
            }
            currentEntry = entry.copy(timestamp = DateTime(), orders = validOrders.toList())
        }
    }

    /**
     * There is no duplicate check, so adding the same order twice stores it twice.
     */
    fun add(order: OrderResult) {
        currentEntry?.let { entry ->
            val orders = entry.orders.toMutableList()
            orders.add(order)
            currentEntry = entry.copy(timestamp = DateTime(), orders = orders.toList())
        } ?: run {
            currentEntry = Entry(timestamp = DateTime(), orders = listOf(order))
        }
    }

    fun getOrders(): List<OrderResult> = currentEntry?.orders ?: listOf()
}
