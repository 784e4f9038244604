package net.belteria.ticketing

import mu.KotlinLogging
import net.belteria.ticketing.api.CreateGuestOrderProvider
import net.belteria.ticketing.api.CreateGuestOrderResult
import net.belteria.ticketing.api.ValidateGuestOrderResult
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.PaymentMethod
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.extension.toMyTickets
import net.belteria.ticketing.generators.order.OrderGenerator
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.shop.convert
import net.belteria.ticketing.http.model.shop.toPayer
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.util.ticketstorage.TicketStorage

private val logger = KotlinLogging.logger {}

abstract class TicketManager(private val barcodeOfflineProvider: BarcodeOfflineProvider) {

    /**
     * One cart per manager instance; applyVoucher changes it in place.
     */
    private val currentShoppingCart = ShoppingCart()
    /**
     * Stays null until configured; every network call returns BackendNotConfigured until then.
     */
    private var shopBackend: ShopBackend? = null

    /**
     * Checks, if a voucher code is a valid voucher
     *
     * Returns the [Voucher] reported by the shop backend, or a [TicketingError] otherwise
     *
     * @param voucherCode the voucher code to check
     *
     * @see [net.belteria.ticketing.data.shop.Voucher]
     */
    @Suppress("unused")
    suspend fun checkVoucher(voucherCode: String): LibResult<Voucher> {
        // Voucher checks need a logged-in user, because the access token is sent with the request.
        val lp = loginParameters ?: return LibResult.fromError(TicketingErrorCodes.NotLoggedIn)
        val backend = shopBackend ?: return LibResult.fromError(TicketingErrorCodes.BackendNotConfigured)
        val shopNetworkProvider = DefaultShopNetworkProvider(backend)

        val (voucher, error) = shopNetworkProvider.checkVoucherStatus(
            voucherCode.trim(),
            lp.accessToken
        )
        // The error takes priority over a value; if neither is set, the result becomes
        // InternalError rather than an empty success.
        return when {
            error != null -> LibResult.fromError(error)
            voucher != null -> LibResult.withValue(voucher)
            else -> LibResult.fromError(TicketingErrorCodes.InternalError)
        }
    }

    /**
     * Checks, if a voucher code is a valid voucher
     *
     * Returns the [Voucher] reported by the shop backend, or a [TicketingError] otherwise
     * Additionally, applies the voucher to the current ShoppingCart if it is unused
     *
     * @param voucherCode the voucher code to check
     *
     * @see [net.belteria.ticketing.data.shop.Voucher]
     */
    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun applyVoucher(voucherCode: String): LibResult<Voucher> {
        val checkVoucherResult = checkVoucher(voucherCode)
        if (checkVoucherResult.isError()) {
            return checkVoucherResult
        }

        //No error, so we can assume value is filled
        val checkResultAsVoucher = checkVoucherResult.value ?: return LibResult.fromError(
            TicketingErrorCodes.InternalError)
        // A voucher is applied only if it is unredeemed and has a number; any other successful
        // check clears the cart's voucher, so an earlier valid voucher does not stay applied.
        if (!checkResultAsVoucher.redeemed && checkResultAsVoucher.voucherNumber != null) {
            // The given voucher is a valid voucher, so we can apply it
            currentShoppingCart.applyVoucher(checkResultAsVoucher)
        } else {
            // The given voucher code was a redeemed voucher or completely invalid
            currentShoppingCart.applyVoucher(null) //-> Reset the voucher
        }

        // The check result is returned unchanged even when the voucher was rejected for the cart,
        // so callers must inspect redeemed themselves.
        return checkVoucherResult
    }

    /**
     * Purchases a Guest order of a [Product]
     *
     * To avoid errors, only call this function, if [ProductValidity] is Valid and [Product.mainTicketDetail] is not null
     *
     * This Method returns a redirect link and an optional error
     *
     * @param product The product to create an order for
     * @param provider The provider of your booking system
     * @param paymentMethod The payment method to use
     * @param voucherCode An optional (null by default) voucher code; currently unused
     *
     * @return A [LibResult] with either a [CreateGuestOrderResult] or an error
     *
     */
    @Suppress("unused")
    suspend fun purchaseGuestOrder(
        product: Product,
        provider: CreateGuestOrderProvider,
        paymentMethod: PaymentMethod,
        voucherCode: String? = null
    ): LibResult<CreateGuestOrderResult> {
        val backend = shopBackend ?: return LibResult.fromError(TicketingErrorCodes.BackendNotConfigured)
        // Guest orders require that no user is logged in, so an active session is rejected instead
        // of being ignored.
        if (loginParameters != null) return LibResult.fromError(TicketingErrorCodes.NotLoggedOutForGuestOrder)
        // Both checks are needed: generateOrder relies on a purchasable product with a main ticket
        // detail, and calling it otherwise would fail later in the chain.
        if (!isPurchasable(product).isValid() || product.mainTicketDetail == null) return LibResult.fromError(
            TicketingErrorCodes.ProductNotPurchasable, "This product is not purchasable"
        )
        val shopNetworkProvider = DefaultShopNetworkProvider(backend)

        val generator = OrderGenerator.getGenerator(product.tariff)
        val order = generator.generateOrder(product)

        val (response, error) = shopNetworkProvider.createGuestOrder(
            order,
            null,
            provider,
            paymentMethod
        )

        // Success is judged by a non-empty redirect URL alone, so a response without one is
        // treated as a failure even if no error was reported.
        if (!response?.redirectUrl.isNullOrEmpty()) {
            logger.debug { "createGuestOrder succeeded: ${response?.logMessage}" }
            return LibResult.withValue(
                CreateGuestOrderResult(
                    response!!.redirectUrl!!,
                    response.logMessage
                )
            )
        }

        logger.debug { "createGuestOrder failed" }
        // A failure without a reported error is mapped to InternalError, so callers always receive
        // an error value.
        return LibResult.fromError(error ?: TicketingError.fromErrorCode(TicketingErrorCodes.InternalError))
    }

    /**
     * Shows details of a PENDING order to be able to confirm the payer details
     * before confirming the order
     *
     * [confirmGuestOrder] needs to be called next to finish the purchase
     *
     * THIS CALL TAKES CURRENTLY ONE ORDER AT A TIME
     *
     * @param orderId the order number to get information for
     * @param product the product that was purchased - needed for filling out payer details
     *
     * @return a [ValidateGuestOrderResult], containing the orderId, payer information for the ticket owner as well as the person who booked the tickets
     */
    @Suppress("unused")
    suspend fun validateGuestOrder(orderId: String, product: Product): LibResult<ValidateGuestOrderResult> {
        val backend = shopBackend ?: return LibResult.fromError(TicketingErrorCodes.BackendNotConfigured)
        if (loginParameters != null) return LibResult.fromError(TicketingErrorCodes.NotLoggedOutForGuestOrder)
        val shopNetworkProvider = DefaultShopNetworkProvider(backend)

        val (response, error) = shopNetworkProvider.validateGuestOrder(orderId)

        // A response without payer details counts as a failure, because the result cannot be built
        // without them.
        if (response?.payerDetails != null) {
            logger.debug { "validateGuestOrder response: $response" }

            val passengerInfoOption = product.getProductOption<PassengerInfoProductOption>()
            // Payer data entered through the product's passenger info option takes precedence; the
            // backend's payer details are only the fallback. The third field always holds the
            // backend's version.
            val payerInfo = passengerInfoOption?.actualData?.toPayer() ?: response.payerDetails.convert()

            return LibResult.withValue(
                ValidateGuestOrderResult(
                    orderId,
                    payerInfo,
                    response.payerDetails.convert()
                )
            )

        }

        logger.debug { "validateGuestOrder failed" }
        return LibResult.fromError(error ?: TicketingError.fromErrorCode(TicketingErrorCodes.InternalError))
    }

    /**
     * Confirms a PENDING guest order following a purchase chain
     *
     * THIS CALL TAKES CURRENTLY ONE ORDER AT A TIME
     *
     * @param orderId the order number to confirm
     *
     * @return a [CreateOrderRequestResult]
     */
    @Suppress("unused")
    suspend fun confirmGuestOrder(orderId: String, ticketOwner: net.belteria.ticketing.api.Payer, payer: net.belteria.ticketing.api.Payer?): LibResult<CreateOrderRequestResult> {
        val backend = shopBackend ?: return LibResult.fromError(
            TicketingErrorCodes.BackendNotConfigured, "ShopBackend not configured"
        )
        if (loginParameters != null) return LibResult.fromError(TicketingErrorCodes.NotLoggedOutForGuestOrder)
        val shopNetworkProvider = DefaultShopNetworkProvider(backend)

        // When no separate payer is given, the ticket owner is also submitted as the payer, so the
        // backend always receives both parties.
        val submittedPayer = payer ?: ticketOwner.copy()

        val (response, error) = shopNetworkProvider.confirmGuestOrder(orderId, ticketOwner, submittedPayer)

        return when {
            error != null -> {
                LibResult.fromError(error)
            }
            response != null -> {
                val orders = response.orders
                var tickets: List<MyTicket> = emptyList()

                if (!orders.isNullOrEmpty()) {
                    orders.forEach { order ->
                        order.tickets.forEach { t ->
                            t.details?.forEach { td ->
                                if (!td.qrCode.isNullOrEmpty()) {
                                    // Barcodes are cached offline under the ticket detail id, so
                                    // they can be shown without network access; details with a
                                    // null or empty QR code are skipped rather than stored.
                                    barcodeOfflineProvider.putBarcode(td.id.toString(), td.qrCode!!)
                                }
                            }
                        }
                        // Each returned order is stored as a guest order even if it contains no
                        // barcodes, because guest tickets are not tied to a login.
                        TicketStorage.addGuestOrder(order)
                    }

                    // Tickets are built only when the backend returned at least one order;
                    // otherwise the result carries an empty ticket list, not an error.
                    tickets = orders.toMyTickets()
                }

                tickets.forEach {
                    setUpAdditionalProductInfo(it)
                }

                LibResult.withValue(
                    CreateOrderRequestResult(
                        tickets,
                        "",
                        response.logMessage
                    )
                )
            }
            else -> LibResult.fromError(TicketingErrorCodes.InternalError)
        }
    }

}
