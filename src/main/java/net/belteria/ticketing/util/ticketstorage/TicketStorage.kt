/*
 * Keeps purchased orders, two product lists, orders awaiting activation and guest orders in one
 * shared object, and keeps each ticket detail's QR code in step with a local barcode store. Orders
 * are read from the file store first, falling back to the cache store, and writes go to both under
 * one shared mutex. When nothing is stored, getTickets loads orders from the backend and then
 * reads again. Otherwise it returns what is stored at once and reloads in the background. Barcodes
 * pass from updateBarcodes through setUpBarcodes to getBarcodeOnline, and pending-activation
 * orders are laid over server orders and pruned once the server reports them as used.
 */
package net.belteria.ticketing.util.ticketstorage

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.Product
import net.belteria.ticketing.data.shop.AboSubType
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.OrderResultTicket
import net.belteria.ticketing.data.shop.OrderResultTicketDetail
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProviderImpl

object TicketStorage {

    /**
     * Held by getOrders, setTickets and setProductList only; the clear, pending and guest methods
     * change their stores without taking it.
     */
    private val mutex = Mutex()
    /**
     * The true instance backs the direct list and the false one the other list, chosen by
     * isDirectList in getProductList and setProductList.
     */
    private val productListDVFile = ProductListFilePersistence(true)
    private val productListNAFile = ProductListFilePersistence(false)
    private val cache = TicketCachePersistence()
    private val file = TicketFilePersistence()
    private val activationPending = ActivationPendingPersistence()

    private val guestOrders = GuestOrderPersistence()

    /**
     * Does not take the mutex, so it can run alongside a locked read or write of the same stores.
     */
    fun clearTickets() {
        cache.clear()
        file.clear()
        BarcodeOfflineProviderImpl().clearBarcodes()
    }

    fun clearProductLists() {
        productListDVFile.clear()
        productListNAFile.clear()
    }

    /**
     * The return inside withLock leaves getOrders itself, so the cache is read only when the file
     * store gives null for this payload.
     */
    private suspend fun getOrders(payload: ListOrdersV2Request.Payload): List<OrderResult>? {
        mutex.withLock {
            file.getOrders(payload)?.let { return it }
            return cache.getOrders(payload)
        }
    }

    /**
     * With no stored pending orders the input is returned unchanged and no barcodes are set up.
     * Otherwise barcodes for the pending orders are handled first, and each server order is then
     * merged with the pending order of the same id. A null orders list still gets null back after
     * that barcode step.
     */
    suspend fun mergePendingActivationTickets(
        orders: List<OrderResult>?,
        shopBackend: ShopBackend?,
        accessToken: String?
    ): List<OrderResult>? {
        val pendingOrders = getActivationPendingTickets() ?: return orders
        updateBarcodes(pendingOrders, shopBackend, accessToken)
        return orders?.map {
            val pendingOrder = pendingOrders.firstOrNull { order -> order.id == it.id }
            mergePendingOrderResult(it, pendingOrder)
        }
    }

    fun addActivationPendingTicket(order: OrderResult) {
        activationPending.add(order)
    }

    fun getActivationPendingTickets() = activationPending.getOrders()

    fun clearActivationPendingTickets() {
        activationPending.clear()
    }

    /**
     * An empty server list returns early, so a failed or empty listing never prunes pending
     * tickets.
     */
    fun cleanUpActivationPendingTickets(ordersFromServer: List<OrderResult>) {
        if (ordersFromServer.isEmpty()) return

        val pendingOrders = activationPending.getOrders()
        if (!pendingOrders.isNullOrEmpty()) {
            // Gathers every ticket detail from the server response into one flat list, skipping
            // tickets whose details are null or empty.
            val ordersTicketsDetailsForPendingCheck =
                ordersFromServer.flatMap { it.tickets }.filter { !it.details.isNullOrEmpty() }
                    .flatMap { it.details!! }
            logger.debug { "Try to clean up activation pending tickets after ListOrders Request..." }

            // Despite its name, this holds the pending detail objects themselves, and they are
            // matched later by equality in filterNot.
            val detailIdsToRemove = mutableListOf<OrderResultTicketDetail>()
            pendingOrders.forEach { order ->
                order.tickets.forEach { ticket ->
                    ticket.details?.forEach { t ->
                        ordersTicketsDetailsForPendingCheck.firstOrNull { ts -> ts.id == t.id }
                            ?.let { ticketDetailFromServer ->
                                val validFrom =
                                    ISO8601Formatter.parse(ticketDetailFromServer.validFrom ?: "") ?: return@let
                                // A pending detail is dropped only when the server copy of the
                                // same id has a validFrom and a validTo that both parse with a
                                // year above 1, and a usedQuota of exactly 1. A parse failure
                                // skips that detail and keeps it pending.
                                if (validFrom.year > 1) {
                                    val validTo =
                                        ISO8601Formatter.parse(ticketDetailFromServer.validTo ?: "") ?: return@let
                                    if (validTo.year > 1 && ticketDetailFromServer.usedQuota == 1) {
                                        detailIdsToRemove.add(t)
                                    }
                                }

                            }
                    }
                }
            }

            logger.debug { "...found ${detailIdsToRemove.size} pending tickets to remove..." }
            logger.debug { "...previous number of pending tickets = ${pendingOrders.flatMap { it.tickets }.filter { !it.details.isNullOrEmpty() }.flatMap { it.details!! }.size} ..." }

            // Tickets left with no details are dropped, and then orders left with no tickets. For
            // example, an order with tickets T1 [d1] and T2 [d2] where d1 was removed keeps only
            // T2.
            val updatedPendingOrders = pendingOrders.map { order ->
                val newTickets = order.tickets.mapNotNull { ticket ->
                    val ticketDetails = ticket.details?.filterNot { detailIdsToRemove.contains(it) }
                    if (ticketDetails.isNullOrEmpty()) {
                        null
                    } else {
                        ticket.copy(details = ticketDetails)
                    }
                }
                order.copy(tickets = newTickets)
            }.filter { it.tickets.isNotEmpty() }

            logger.debug { "...updated number of pending tickets = ${updatedPendingOrders.flatMap { it.tickets }.filter { !it.details.isNullOrEmpty() }.flatMap { it.details!! }.size} ..." }

            activationPending.setOrders(updatedPendingOrders)
            logger.debug { "...activation pending tickets saved!" }
        }
    }

    /**
     * When nothing is stored, the backend is only called if the file store supports the payload,
     * and the second read may still fall back to the cache. When orders are stored, their barcodes
     * are refreshed and the list is returned before the background fill finishes, so the reloaded
     * data appears only on a later call.
     */
    suspend fun getTickets(
        payload: ListOrdersV2Request.Payload,
        backend: ShopBackend,
        accessToken: String
    ): List<OrderResult>? {
        val orderList = getOrders(payload)
        if (orderList == null) {
            if (!file.supportsPayload(payload)) return null
            file.fill(backend, accessToken)
            guestOrders.cleanUp()
            return getOrders(payload)
        } else {
            file.updateBarcodes(backend, accessToken)

            // This fill runs in a coroutine that getTickets does not await, so errors and results
            // from it never reach this caller.
            MainScope().launch {
                file.fill(backend, accessToken)
                guestOrders.cleanUp()
            }
            return orderList
        }
    }

    suspend fun setTickets(
        orders: List<OrderResult>,
        payload: ListOrdersV2Request.Payload
    ) {
        // Both stores are written under one lock, so a concurrent getOrders never sees the file
        // store updated while the cache is still old.
        mutex.withLock {
            cache.setOrders(orders, payload)
            file.setOrders(orders, payload)
        }
    }

    fun getProductList(isDirectList: Boolean): List<Product>? {
        return if (isDirectList) productListDVFile.getProductList() else productListNAFile.getProductList()
    }

    suspend fun setProductList(
        productList: List<Product>,
        isDirectList: Boolean
    ) {
        mutex.withLock {
            if (isDirectList) productListDVFile.setProductList(productList)
            else productListNAFile.setProductList(productList)
        }
    }

    fun addGuestOrder(order: OrderResult) {
        guestOrders.add(order)
    }

    fun getGuestOrders() = guestOrders.getOrders()

    suspend fun updateBarcodes(
        orders: List<OrderResult>?,
        shopBackend: ShopBackend?,
        accessToken: String?
    ) {
        // Orders whose productType is "CiBo" are skipped entirely; all others have every detail of
        // every ticket passed on.
        orders?.forEach { order ->
            if (order.productType == "CiBo") {
                return@forEach
            }

            order.tickets.forEach { ticket ->
                ticket.details?.forEach { detail ->
                    setUpBarcodes(ticket, detail, shopBackend, accessToken)
                }
            }
        }
    }

    private suspend fun setUpBarcodes(
        orderTicket: OrderResultTicket,
        orderTicketDetail: OrderResultTicketDetail,
        shopBackend: ShopBackend?,
        accessToken: String?
    ) {
        // Details without a validTo are left untouched, with no stored barcode and no online
        // request.
        if (orderTicketDetail.validTo.isNullOrEmpty()) return

        val barcodeOfflineProvider = BarcodeOfflineProviderImpl()
        var barcode = barcodeOfflineProvider.getBarcode(orderTicketDetail.id.toString())

        // The first matching branch wins. A detail QR code with no stored barcode is saved, and a
        // stored barcode with no QR code is copied into the detail object in place. Tickets on
        // departure are left alone, and only the else branch may go online. When both values are
        // present, none of the steps in the else branch runs.
        when {
            !orderTicketDetail.qrCode.isNullOrEmpty() && barcode.isEmpty() -> {
                barcodeOfflineProvider.putBarcode(
                    orderTicketDetail.id.toString(),
                    orderTicketDetail.qrCode!!
                )
            }
            orderTicketDetail.qrCode.isNullOrEmpty() && barcode.isNotEmpty() -> {
                orderTicketDetail.qrCode = barcode
            }
            orderTicketDetail.ticketOnDeparture != null -> {
                // no barcode handling for tickets on departure
            }
            else -> {
                val now = DateTime()
                val validTo =
                    ISO8601Formatter.parse(orderTicketDetail.validTo) ?: DateTime()
                // The online request needs no code on either side and a validTo not yet passed. If
                // validTo does not parse, the current time is used in its place.
                if (orderTicketDetail.qrCode.isNullOrEmpty() && barcode.isEmpty() && now <= validTo) {
                    if (orderTicket.aboSubType == AboSubType.FlexTicket) {
                        Logging.logger("BarcodeProvider")
                            .debug { "Skipping QRCode request for flexticket: $orderTicketDetail" }
                    } else {
                        getBarcodeOnline(
                            orderTicketDetail, shopBackend, accessToken, barcodeOfflineProvider
                        )
                    }
                }
            }
        }
    }

    private suspend fun getBarcodeOnline(
        orderTicketDetail: OrderResultTicketDetail, shopBackend: ShopBackend?,
        accessToken: String?, barcodeOfflineProvider: BarcodeOfflineProvider
    ) {
        Logging.logger("BarcodeProvider").error { "Requesting barcode for ticket: $orderTicketDetail" }

        // Without a token or a backend nothing is requested or stored, so a later call with
        // credentials can still fetch the code.
        if (accessToken.isNullOrEmpty()) return

        val sp = DefaultShopNetworkProvider(shopBackend ?: return)
        val (qrCode, error) = sp.requestQRCode(orderTicketDetail.id, accessToken)
        if (error != null) {
            Logging.logger("BarcodeProvider").error { "saving empty string as qrcode" }
            // Only the ticketing NoTicketAvailableWithTheID error stores an empty string for the
            // detail. Any other error leaves both the detail and the barcode store unchanged.
            if (error.tag == "net.belteria.ticketing" && error.code == TicketingErrorCodes.NoTicketAvailableWithTheID.code) {
                orderTicketDetail.qrCode = ""
                barcodeOfflineProvider.putBarcode(
                    orderTicketDetail.id.toString(),
                    orderTicketDetail.qrCode!!
                )
            }
        } else qrCode?.let {
            orderTicketDetail.qrCode = qrCode
            barcodeOfflineProvider.putBarcode(
                orderTicketDetail.id.toString(),
                orderTicketDetail.qrCode!!
            )
        }
    }

    /**
     * The result keeps the pending order's own fields but takes its ticket list from the server
     * order. For each server ticket that has a pending twin, details with matching ids are
     * replaced by the pending ones. For example, server details [A, B] with pending [B'] become
     * [A, B'].
     */
    private fun mergePendingOrderResult(order: OrderResult, pendingOrder: OrderResult?): OrderResult {
        if (pendingOrder == null) return order

        val tickets = order.tickets.toMutableList()
        tickets.forEachIndexed { i, ticket ->
            val pendingTicket = pendingOrder.tickets.firstOrNull { it.id == ticket.id }
            if (pendingTicket != null) {
                val details = ticket.details.orEmpty().toMutableList()
                pendingTicket.details.orEmpty().forEach { d ->
                    val index = details.indexOfFirst { it.id == d.id }
                    // If a pending detail's id is absent from the server ticket, indexOfFirst
                    // returns -1 and that pending detail is skipped.
                    if (index >= 0) details[index] = d
                }

                tickets[i] = ticket.copy(details = details)
            }
        }

        // Server tickets with no pending twin are kept as they are, and pending tickets missing
        // from the server order are dropped.
        return pendingOrder.copy(tickets = tickets)
    }
}
