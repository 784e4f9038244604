/*
 * Keeps the active and future ticket orders in a JSON file in the documents folder, with an
 * in-memory copy, to serve ITicketPersistence. Every read and write goes through the currentEntry
 * property. Its getter prefers the cache, then decodes the file, and deletes the file if decoding
 * fails. Its setter updates the cache and then rewrites or removes the file. fill asks the shop
 * whether orders changed since the saved timestamp and refetches the list if they did; unless a
 * request fails, it then refreshes barcodes through TicketStorage and saves. getOrders answers
 * only payloads that activeTicketsPayload covers, filtering the saved list locally.
 */
package net.belteria.ticketing.util.ticketstorage

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

import net.belteria.common.io.File
import net.belteria.common.io.FileManager
import net.belteria.common.util.DateTime
import net.belteria.common.util.jsonNonstrict
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.http.HTTP
import net.belteria.ticketing.http.errorOrNull
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.http.model.shop.OrderModifiedRequest
import net.belteria.ticketing.util.context
import net.belteria.ticketing.util.filter

class TicketFilePersistence: ITicketPersistence {

    /**
     * The timestamp is when the orders were last fetched or confirmed unchanged; OrderResult is
     * written with a contextual serializer, which the Json instance's module must provide.
     */
    @Serializable
    data class Entry(
        val timestamp: DateTime,
        val orders: List<@Serializable @Contextual OrderResult>?
    )

    private val activeTicketsFile: File =
        context.resourcesManager.createFileInDocumentsFolder("shop/storage/active_tickets.json")

    private var cachedEntry: Entry? = null

    init {
        // The parent folder is created up front because the setter only creates the file itself.
        FileManager.mkdirs(activeTicketsFile.path().substringBeforeLast('/'))
    }

    private var currentEntry: Entry?
        get() = try {
            run {
                // A cached null counts as no cache, so after clear every read checks the file
                // again.
                cachedEntry?.let { return@run it }

                if (!activeTicketsFile.exists()) {
                    return@run null
                }

                val fileString = activeTicketsFile.readText() ?: return@run null
                jsonNonstrict.decodeFromString<Entry?>(fileString)
                    .also {
                        cachedEntry = it
                    }
            }
        } catch (error: Throwable) {
            logger.error(error) { "Failed to decode saved tickets in file ${activeTicketsFile.path()}" }
            // A file that cannot be decoded is removed, so later reads see no entry and the next
            // fill fetches again.
            activeTicketsFile.remove()

            null
        }
        set(value) {
            // The cache is set before writing, so the new entry stays readable in this instance
            // even if the write fails.
            cachedEntry = value
            if (value == null) {
                activeTicketsFile.remove()
                return
            }

            try {
                val fileString = jsonNonstrict.encodeToString(value)
                activeTicketsFile.create()
                activeTicketsFile.write(fileString)
                activeTicketsFile.close()
            } catch (error: Throwable) {
                logger.error(error) { "Failed to save valid tickets in file ${activeTicketsFile.path()}" }
            }
        }

    override fun clear() {
        currentEntry = null
    }

    override suspend fun fill(shopBackend: ShopBackend, accessToken: String) {
        if (didOrdersChange(shopBackend, accessToken)) {
            val result = HTTP.TicketShopModule.requestListOrdersV2(
                activeTicketsPayload,
                accessToken,
                shopBackend.generateShopUrl()
            )
            val error = result.errorOrNull()
            val response = result.getOrNull()

            error?.let {
                logger.error { "Failed to load active tickets. $it" }
                return
            }

            response?.error?.let {
                logger.error { "Failed to load active tickets. $it" }
                return
            }

            // The fetched list is saved only after its barcodes are updated; a null list leaves
            // the saved entry untouched.
            updateBarcodes(response?.listOrdersResults, shopBackend, accessToken)
        } else {
            updateBarcodes(currentEntry?.orders, shopBackend, accessToken)
            return
        }
    }

    suspend fun updateBarcodes(shopBackend: ShopBackend, accessToken: String) {
        updateBarcodes(currentEntry?.orders, shopBackend, accessToken)
    }

    private suspend fun updateBarcodes(orders: List<OrderResult>?, shopBackend: ShopBackend, accessToken: String) {
        if (orders == null) {
            return
        }

        // The saved timestamp is kept, so a barcode refresh does not count as a fresh fetch; with
        // no saved entry the current time is used.
        val timestamp = currentEntry?.timestamp ?: DateTime()

        TicketStorage.updateBarcodes(orders, shopBackend, accessToken)
        currentEntry = Entry(timestamp, orders)
    }

    override suspend fun getOrders(payload: ListOrdersV2Request.Payload): List<OrderResult>? {
        if (!supportsPayload(payload)) {
            return null
        }

        // A null result means nothing is saved, so the caller can tell a miss from an empty list.
        return currentEntry?.orders?.let { payload.filter(it) }
    }

    override suspend fun setOrders(orders: List<OrderResult>, payload: ListOrdersV2Request.Payload) {
        // The check is exact equality, so a narrower payload cannot overwrite the full saved list
        // with a partial one.
        if (payload != activeTicketsPayload) {
            return
        }

        currentEntry = Entry(DateTime(), orders)
    }

    override fun supportsPayload(payload: ListOrdersV2Request.Payload): Boolean {
        // Any payload that activeTicketsPayload covers is answered from the saved list and then
        // narrowed in getOrders.
        return activeTicketsPayload.isEqualOrSuperset(payload)
    }

    private suspend fun didOrdersChange(shopBackend: ShopBackend, accessToken: String): Boolean {
        // With no saved entry there is nothing to compare against, so a full fetch is needed.
        val entry = currentEntry ?: return true
        val lastRequest = entry.timestamp

        // Orders saved today are taken as up to date without asking the shop.
        if (lastRequest.isSameDay(DateTime())) {
            return false
        }

        val modified = HTTP.TicketShopModule.requestOrdersModified(
            OrderModifiedRequest.Payload(lastRequest),
            accessToken,
            shopBackend.generateShopUrl()
        ).getOrNull()?.hasChanged

        // A failed request yields null, which neither moves the timestamp nor triggers a refetch.
        // Only a confirmed no-change moves the timestamp to now, so the shop is not asked again
        // that day.
        if (modified == false) {
            currentEntry = Entry(DateTime(), entry.orders)
        }

        return modified == true
    }
}
