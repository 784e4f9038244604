package net.belteria.ticketing

import kotlinx.serialization.internal.BooleanSerializer
import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.toMyTickets
import net.belteria.ticketing.generators.order.OrderGenerator
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.shop.TicketFilter
import net.belteria.ticketing.http.model.shop.TimeFilter
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider

abstract class TicketManager(private val barcodeOfflineProvider: BarcodeOfflineProvider) {

    companion object {
        /**
         * The cart lives in the companion object, so every TicketManager instance shares one cart
         * and one voucher.
         */
        private val currentShoppingCart = ShoppingCart()
    }

    private var shopBackend: ShopBackend? = null

    suspend fun purchaseShoppingCart(payPalRequestId: String): LibResult<CreateOrderRequestResult> {
        val loginParameters = getLoginParameters() ?: return LibResult(error = TicketingError(
            TicketingErrorCodes.NotLoggedIn.code, "")
        )
        val shopBackend =
            shopBackend ?: return LibResult(
                error = TicketingError(
                    TicketingErrorCodes.BackendNotConfigured.code,
                    "ShopBackend not configured"
                )
            )

        // An empty cart yields a successful result with no tickets and no redirect, and no request
        // is sent.
        if (currentShoppingCart.isEmpty()) {
            return LibResult(value = CreateOrderRequestResult(emptyList(), "", null)).also { it.valueSerializer = CreateOrderRequestResult.serializer() }
        }

        logger.debug("ShoppingCart") { "Purchasing shopping cart" }

        val shopProvider = DefaultShopNetworkProvider(shopBackend)
        // Artificial items are never sent as orders. Each remaining item gets an order from the
        // generator chosen by its product's tariff.
        val orders = currentShoppingCart.shoppingCartItems.filterNot { it.isArtificial }.map {
            OrderGenerator.getGenerator(it.product.tariff).generateOrder(
                it.product
            )
        }
        val (orderResult, ce) = shopProvider.createOrders(
            orders,
            currentShoppingCart.voucher,
            payPalRequestId,
            loginParameters.accessToken,
        )

        val newTickets: List<MyTicket>
        val redirectUrl: String
        val logMessage: String?

        if (orderResult != null) {
            logger.debug { "Create order response: $orderResult" }

            val orderResults = orderResult.orders ?: emptyList()
            redirectUrl = orderResult.redirectUrl ?: ""
            logMessage = orderResult.logMessage

            // A non-empty redirectUrl means payment still has to be completed elsewhere, so the
            // cart is kept and no tickets are returned yet. An empty order list also leaves the
            // cart intact.
            if (redirectUrl.isEmpty() && orderResults.isNotEmpty()) {
                // The cart is cleared before the barcodes are stored and tickets are mapped, so an
                // exception in those steps still leaves it empty.
                currentShoppingCart.clearShoppingCart()

                orderResults.forEach { orderResult ->
                    orderResult.tickets.forEach { ticketResult ->
                        ticketResult.details?.forEach { ticketDetailResult ->
                            ticketDetailResult.qrCode?.takeIf { it.isNotEmpty() }?.let {
                                // Barcodes are keyed by the detail id, which makes them available
                                // offline. Null or empty QR codes are skipped.
                                barcodeOfflineProvider.putBarcode(ticketDetailResult.id.toString(), it)
                            }
                        }
                    }
                }
                newTickets = orderResults.toMyTickets()
                newTickets.forEach { myTicket ->
                    setUpAdditionalProductInfo(myTicket)
                }
            } else {
                newTickets = emptyList()
            }

            return LibResult(value = CreateOrderRequestResult(newTickets, redirectUrl, logMessage)).also { it.valueSerializer = CreateOrderRequestResult.serializer() }
        } else {
            // Only timeouts and lost connections tagged "net.belteria.common", or an InternalError
            // code from any source, trigger the recovery lookup. For these the server may still
            // have placed the order, so active and future purchases are checked before the error
            // is reported.
            if (ce != null && ce.tag == "net.belteria.common" && listOf(CommonErrorCodes.RequestTimeOut.code, CommonErrorCodes.NoInternetConnection.code).contains(ce.code)
                || ce != null && listOf(TicketingErrorCodes.InternalError.code).contains(ce.code)) {
                // check if the order went through anyway and a matching ticket was bought
                logger.debug { "Order request failed, looking for a matching purchased ticket" }

                // Adding the filter values together gives a combined mask of active and future
                // tickets across every ticket filter.
                val timeFilters = TimeFilter.Active.value + TimeFilter.Future.value
                val ticketsFilters = TicketFilter.all.fold(0) { acc, ticketFilter -> acc + ticketFilter.value }
                val provider = DefaultShopNetworkProvider(shopBackend)
                val purchasedTicketsV2 = provider.requestPurchasedTicketsV2(null, null, null, null, timeFilters, ticketsFilters, loginParameters.accessToken, true)

                if (!purchasedTicketsV2.orderResults.isNullOrEmpty()) {
                    val product = currentShoppingCart.shoppingCartItems.firstOrNull { !it.isArtificial }?.product
                    if (product != null) {
                        val order = OrderGenerator.getGenerator(product.tariff).generateOrder(product)
                        val ticketId = order.ticketId
                        val dateTime = order.dateTime
                        // The holder is built as "FirstName LastName", with a missing part
                        // becoming an empty string. With no purchaseUser, any holder matches.
                        val holder = order.purchaseUser?.takeIf { it.isNotEmpty() }?.let { "${it["FirstName"] ?: ""} ${it["LastName"] ?: ""}" }
                        // A purchase matches only when its ticketId and validFrom equal a freshly
                        // generated order for the first non-artificial cart item, and the holder
                        // name matches too if the order carries purchaseUser data. Other items in
                        // the cart are not compared.
                        val foundOrder = purchasedTicketsV2.orderResults.firstOrNull { order ->
                            order.tickets.any { ticket ->
                                ticket.ticketId == ticketId && ticket.details!!.any { details ->
                                    details.validFrom == dateTime && (holder == null || details.holder == holder)
                                }
                            }
                        }
                        if (foundOrder != null) {
                            // Clear cart
                            currentShoppingCart.clearShoppingCart()
                            // Save qrcodes
                            foundOrder.tickets.forEach { ticketResult ->
                                ticketResult.details?.forEach { ticketDetailResult ->
                                    ticketDetailResult.qrCode?.takeIf { it.isNotEmpty() }?.let {
                                        barcodeOfflineProvider.putBarcode(ticketDetailResult.id.toString(), it)
                                    }
                                }
                            }
                            // Map tickets, set additional info and return
                            val ownBoughtTickets = listOf(foundOrder).toMyTickets()
                            ownBoughtTickets.forEach { setUpAdditionalProductInfo(it) }
                            logger.debug { "Found a purchased ticket matching the shopping cart" }
                            return LibResult(value = CreateOrderRequestResult(ownBoughtTickets, "", null)).also { it.valueSerializer = CreateOrderRequestResult.serializer() }
                        }
                    }
                }
            }
            logger.debug { "Purchasing the shopping cart failed" }
            // A failed request with no error object is still reported as InternalError.
            return LibResult(error = ce ?: TicketingError(TicketingErrorCodes.InternalError.code, ""))
        }
    }

    open suspend fun addProductToShoppingCart(
        product: Product,
        groupId: String?
    ): LibResult<Boolean> {

        val isPurchasable = isPurchasable(product)

        // Products without a mainTicketDetail are refused even when isPurchasable reports them
        // valid.
        if (!isPurchasable.isValid() || product.mainTicketDetail == null) {
            return LibResult(
                error = TicketingError(
                    TicketingErrorCodes.ProductNotPurchasable.code,
                    "This product is not purchasable"
                )
            )
        }

        val item =
            ShoppingCartItem(DateTime().secondsSince1970, groupId, 1, product)
        currentShoppingCart.addToShoppingCart(item)
        // Adjustment runs after every addition, since the new item may change which other items
        // the cart needs.
        adjustShoppingCartItems()
        return LibResult(value = true).also { it.valueSerializer = BooleanSerializer }
    }

    open fun clearShoppingCart() {
        currentShoppingCart.clearShoppingCart()
    }

    open fun clearVoucher() {
        currentShoppingCart.applyVoucher(null)
    }

    open suspend fun removeItemsFromShoppingCart(items: List<ShoppingCartItem>) {
        // If any item in the list is artificial, the whole call does nothing, including for the
        // non-artificial items.
        if (items.any { it.isArtificial }) {
            return
        }

        for (item in items) {
            currentShoppingCart.removeItem(item)

            // Also remove the items that share this item's group.
            val linkedItems = currentShoppingCart.shoppingCartItems.filter {
                // Items with a null groupId are never grouped together, so removing one leaves
                // other ungrouped items in place.
                it.groupId != null && it.groupId == item.groupId
            }

            linkedItems.forEach {
                currentShoppingCart.removeItem(it)
            }
        }

        // Adjustment is skipped once the cart is empty, because there is nothing left to adjust.
        if (currentShoppingCart.shoppingCartItems.isNotEmpty()) {
            adjustShoppingCartItems()
        }
    }
}
