package net.belteria.ticketing

import net.belteria.common.http.jwt.JWT
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.calculateValidToFromValidityModel
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.toMyTickets
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.provider.offline.TokenOfflineProvider
import net.belteria.ticketing.util.Cache
import net.belteria.ticketing.util.ticketstorage.TicketStorage

abstract class TicketManager {

    companion object {
        /** Current ShoppingCart of the TicketManager. */
        private val currentShoppingCart: ShoppingCart = ShoppingCart()
    }

    /** Configuration for the ShopBackend. */
    private var shopBackend: ShopBackend? = null

    /** Configuration for the TicketManager */
    private val ticketManagerConfig: TicketManagerConfig

    private var tokenOfflineProvider: TokenOfflineProvider

    private val barcodeOfflineProvider: BarcodeOfflineProvider

    /**
     * Activates a MyTicket for a specific time. Tickets can be activated only once.
     * Before activating a MyTicket, please make sure that it is a Ticket which can be activated.
     * E.g. MyTicket.usedQuota == 0 and the current time lies between MyTicket.activationFrom and MyTicket.activationUntil
     */
    suspend fun activateTicket(myTicket: PurchasedMyTicket): LibResult<PurchasedMyTicket> {
        // Check if the user is logged in, so the accessToken of the currently logged-in user can be used for APIs requiring authentication
        val loginParameters = getLoginParameters()
        val shopBackend = this.shopBackend
        if (loginParameters == null) {
            return LibResult(
                value = null,
                error = TicketingError(
                    TicketingErrorCodes.NotLoggedIn.code,
                    ""
                )
            )
        }
        if (shopBackend == null) {
            return LibResult(
                value = null,
                error = TicketingError(
                    TicketingErrorCodes.BackendNotConfigured.code,
                    "ShopBackend not configured"
                )
            )
        }
        val now = DateTime()
        if (myTicket.activationFrom == null || myTicket.activationUntil == null) {
            return LibResult(
                value = null,
                error = TicketingError(
                    TicketingErrorCodes.NotAnActivationTicket.code,
                    "The selected ticket is no ActivationTicket"
                )
            )
        }
        if (now < myTicket.activationFrom || now > myTicket.activationUntil) {
            return LibResult(
                value = null,
                error = TicketingError(
                    TicketingErrorCodes.OutsideOfActivationInterval.code,
                    "The ticket cannot be activated anymore. e.g. expired activation time"
                )
            )
        }
        // A year of 1 or less is treated as an unset validity; the already-activated check applies
        // only when both validFrom and validTo carry a real date and one use has been recorded.
        val ticketValidFrom = ISO8601Formatter.parse(myTicket.validFrom)!!
        if (ticketValidFrom.year > 1) {
            val ticketValidTo = ISO8601Formatter.parse(myTicket.validTo)!!
            if (ticketValidTo.year > 1 && myTicket.usedQuota == 1) {
                return LibResult(
                    value = null,
                    error = TicketingError(
                        TicketingErrorCodes.TicketAlreadyActivated.code,
                        "The ticket is already activated"
                    )
                )
            }
        }

        val networkProvider = DefaultShopNetworkProvider(shopBackend)
        val result = networkProvider.activateTickets(
            loginParameters.accessToken,
            listOf(
                ActivateTicketRequest.ActivationTicket(
                    ticketId = myTicket.orderTicketDetailId.toLong(),
                    orderId = myTicket.orderTicketId.toLong(),
                    from = ISO8601Formatter.format(DateTime())
                )
            )
        )

        val apiResult = result.first
        val networkError = result.second

        // Success needs both no network error and a non-empty order list; any other outcome falls
        // through to the offline path or an error result.
        if (networkError == null && !apiResult.isNullOrEmpty()) {
            // Pick the activated ticket out of the returned orders
            val activatedMyTicket = apiResult.toMyTickets().firstOrNull {
                it is PurchasedMyTicket && it.orderTicketDetailId == myTicket.orderTicketDetailId
            }
            activatedMyTicket?.let {
                // The barcode is stored only when the response carries one, so an empty barcode
                // never overwrites a stored one.
                if (activatedMyTicket.barcode.isNotEmpty()) barcodeOfflineProvider.putBarcode(activatedMyTicket.orderTicketDetailId,
                    activatedMyTicket.barcode)
                setUpAdditionalProductInfo(activatedMyTicket)
            }

            // If no returned ticket matches the requested detail id, activatedMyTicket is null and
            // this cast throws instead of returning an error result.
            val ticketAsValue = LibResult(
                value = activatedMyTicket as PurchasedMyTicket,
                error = null
            ).apply {
                setValueSerializer(PurchasedMyTicket.serializer())
            }
            return ticketAsValue
        } else {
            // Offline activation is attempted only when the config allows it; if it yields neither
            // a ticket nor an error, the network error or InternalError is returned below.
            if (ticketManagerConfig.canActivateTicketsOffline) {
                logger.debug { "Online activation failed, trying offline activation" }
                val offlineActivation = activateTicketOffline(myTicket)
                val activatedTicket = offlineActivation.first
                val error = offlineActivation.second

                if (error != null) {
                    return LibResult(
                        value = null,
                        error = error
                    )
                } else if (activatedTicket != null) {
                    return LibResult(
                        value = activatedTicket,
                        error = null
                    ).apply {
                        setValueSerializer(PurchasedMyTicket.serializer())
                    }
                }
            } else {
                logger.debug { "Ticket activation failed" }
            }
            return LibResult(
                value = null,
                error = networkError ?: TicketingError.fromErrorCode(TicketingErrorCodes.InternalError)
            )
        }
    }

    /**
     * Called only after activateTicket has checked the login and the backend, which is what makes
     * the non-null assertions on shopBackend and getLoginParameters() hold.
     */
    private suspend fun activateTicketOffline(myTicket: PurchasedMyTicket): Pair<PurchasedMyTicket?, TicketingError?> {
        val orderResult = TicketStorage.getTickets(
            payload = ListOrdersV2Request.Payload(null, null, null, null, 5, 15),
            shopBackend = shopBackend!!,
            accessToken = getLoginParameters()!!.accessToken)
            .orEmpty()
            .find {
                // An order matches when any of its tickets has a detail with this MyTicket's
                // detail id; the first such order in storage is used.
                it.tickets.any { ticket ->
                    ticket.details?.any { detail ->
                        detail.id == myTicket.orderTicketDetailId.toLong()
                    } == true
                }
            }
            ?: return Pair(
                null, TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "Couldn't find the matching order for this MyTicket in ticket storage"
                )
            )
        // Throws if the matched order has no ticket with this orderTicketId, since first without a
        // default does not return null.
        val ticket = orderResult.tickets.first { it.id == myTicket.orderTicketId.toLong() }
        val now = DateTime()
        val validFrom = ISO8601Formatter.format(now)
        // validTo comes from the ticket's validity model counted from now in the configured time
        // zone; null means the model cannot be evaluated offline.
        val validTo = ticket.calculateValidToFromValidityModel(now, ticketManagerConfig.timeZone)

        if (validTo == null) {
            return Pair(
                null, TicketingError(
                    TicketingErrorCodes.OfflineActivationNotPossible.code,
                    "Could not calculate validity times in offline mode."
                )
            )
        }
        logger.debug { "Ticket activated offline, valid from $validFrom to $validTo" }
        val detail = ticket.details!!.first { it.id == myTicket.orderTicketDetailId.toLong() }
        // The stored copy keeps only the activated ticket and detail, with usedQuota 1 and both
        // validFrom and activatedAt set to the same timestamp.
        TicketStorage.addActivationPendingTicket(
            orderResult.copy(
                tickets = listOf(
                    ticket.copy(
                        details = listOf(
                            detail.copy(
                                validFrom = validFrom,
                                validTo = validTo,
                                usedQuota = 1,
                                activatedAt = validFrom
                            )
                        )
                    )
                )
            )
        )
        // The returned ticket mirrors the stored pending copy, so callers see the same validity
        // window the storage holds.
        val activatedTicket = myTicket.copy(usedQuota = 1, activationFrom = ISO8601Formatter.parse(validFrom), validFrom = validFrom, validTo = validTo)
        return Pair(activatedTicket, null)
    }

    /**
     * Returns SessionToken for the currently logged in user.
     */
    fun getAccessToken(): String? {
        val loginParameters = tokenOfflineProvider.readLoginParameters()
        return loginParameters?.accessToken
    }

    /**
     * Updates the user session and provides the accessToken to the TicketManager, enabling further http-calls with authentication
     */
    fun login(
        token: String,
        expiresIn: Long) {
        // An empty token clears cached data and tickets but does not touch the saved login
        // parameters.
        if (token.isEmpty()) {
            Cache.clear()
            TicketStorage.clearTickets()
            return
        }
        val currentAccessToken = tokenOfflineProvider.readLoginParameters()?.accessToken

        // Any parse failure of either token is handled like a user change: the cache and stored
        // tickets are cleared, and the new token is still saved afterwards.
        try {
            if (currentAccessToken != null) {
                val currentJwtSubject = JWT.parse(currentAccessToken).payload.sub
                val newJwtSubject = JWT.parse(token).payload.sub
                // Cached tickets belong to the previous JWT subject, so a different subject must
                // not see them.
                if (currentJwtSubject != newJwtSubject) {
                    throw Exception("Different user has logged in.")
                }
            }
        } catch (t: Throwable) {
            logger.error(t) { "Login: clearing cached data" }
            Cache.clear()
            TicketStorage.clearTickets()
        }

        val loginParameters = LoginParameters(token, expiresIn)
        tokenOfflineProvider.saveLoginParameters(loginParameters)
    }

    /**
     * Resets the user session provided by login.
     */
    fun logout() {
        // Tickets and cache are cleared before the token is deleted, so no stored ticket outlives
        // the session it was fetched for.
        TicketStorage.clearTickets()
        Cache.clear()
        tokenOfflineProvider.deleteToken()
    }

    /**
     * Returns true if a user is logged in, otherwise false
     */
    fun isLoggedIn() = tokenOfflineProvider.hasLoginParameters()

    /**
     * Returns the current ShoppingCart
     */
    fun getShoppingCart(): LibResult<ShoppingCart> {
        // The cart lives in the companion object, so every TicketManager instance returns the same
        // cart.
        return LibResult(
            value = currentShoppingCart,
            error = null
        ).apply {
            setValueSerializer(ShoppingCart.serializer())
        }
    }

}
