package net.belteria.ticketing

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.MyTicketValidityState
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.toMyTickets
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest
import net.belteria.ticketing.http.model.shop.QuotaTicketInfo
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.util.ticketstorage.TicketStorage
import kotlinx.serialization.internal.ArrayListSerializer

/**
 * Both backends start as null; every method that needs one returns BackendNotConfigured instead of
 * throwing while it is unset.
 */
abstract class TicketManager {

    private var shopBackend: ShopBackend? = null
    private var personalizationBackend: PersonalizationBackend? = null

    /**
     * Get favourite tickets of the current logged-in user as list of products.
     *
     * Method returns error with [TicketingErrorCodes.NotLoggedIn] and no tickets if user is not logged in
     * TicketManager returns error with [TicketingErrorCodes.BackendNotConfigured] if PersonalizationBackend is not given
     */
    suspend fun getFavouriteProducts(): LibResult<List<Product>> {
        val loginParameters = this.getLoginParameters()
        val personalizationBackend = this.personalizationBackend

        // Check if the user is logged in
        val loginName = loginParameters
            ?: return LibResult(
                null,
                TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )

        if (personalizationBackend == null) {
            return LibResult(
                null,
                TicketingError(
                    TicketingErrorCodes.BackendNotConfigured.code,
                    "PersonalizationBackend not configured"
                )
            )
        }

        // The full product list is loaded before the favourites request because each favourite
        // entry only carries a key and a tariff, which must be resolved to a Product.
        val (list, error) = this.internalGetProductList()
        if (error != null) {
            return LibResult(null, error)
        }

        if (list == null) {
            return LibResult(null, TicketingError(TicketingErrorCodes.InternalError.code, ""))
        }

        val provider =
            DefaultPersonalizationNetworkProvider(personalizationBackend)
        val (response, error2) = provider.getFavouriteProducts(loginName.accessToken)
        if (error2 != null) {
            return LibResult(null, error2)
        }
        if (response == null) {
            return LibResult(null, TicketingError(TicketingErrorCodes.InternalError.code, ""))
        }

        val favouriteProducts = ArrayList<Product>()
        for (responseItem in response) {
            val productId = responseItem.key
            val tariff = responseItem.tariff
            val product =
                list.firstOrNull { it.efaId.equals(productId, true) && it.tariff.equals(tariff, true) }
            if (product != null) {
                // A copy is stored, so the products in the shared product list keep their own
                // isFavourite value.
                favouriteProducts.add(product.copy(isFavourite = true))
            }
        }

        return LibResult(
            favouriteProducts,
            null
        ).apply { setValueSerializer(ArrayListSerializer(Product.serializer())) }
    }

    /**
     * Get a list of tickets the current logged-in user purchased.
     *
     * Method returns error with [TicketingErrorCodes.NotLoggedIn] and no tickets if user is not logged in and has no guest orders
     * TicketManager returns all pending tickets that were purchased as guest user
     * Method returns error with [TicketingErrorCodes.BackendNotConfigured] if ShopBackend is not given
     *
     * @param timeFilterMask Filter for time with Bits set for representing [MyTicketValidityState]: ACTIVE = 1, HISTORIC = 2, FUTURE = 4
     * @param ticketFilterMask Filter tickets with Bits set for types
     * @param index Index for paging
     * @param maxNumber Max number of tickets per pages
     * @param from filter out tickets valid from before this date
     * @param to filter out tickets valid until after this date
     * @param forceReload if true, forces a reload of the purchased tickets
     *
     * @return List of MyTicket
     */
    suspend fun getPurchasedTicketsV2(
        timeFilterMask: Int,
        ticketFilterMask: Int,
        index: Int?,
        maxNumber: Int?,
        from: DateTime?,
        to: DateTime?,
        forceReload: Boolean,
    ): LibResult<List<MyTicket>> {

        val loginParameters = this.getLoginParameters()
        val shopBackend = this.shopBackend

        // The backend is checked before login here, unlike the other methods, because guest orders
        // can still be returned to users who are not logged in.
        if (shopBackend == null) {
            val error = TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "")
            return LibResult(null, error)
        }

        val orderResults = arrayListOf<OrderResult>()
        var shopError: TicketingError? = null

        val didActivate = if (loginParameters != null) {
            // Check if there is any ticket to activate
            var didActivate = false
            // Pending tickets are flattened to one activation entry per ticket detail. details,
            // validFrom and validTo must be non-null, or the call throws before any network
            // request.
            val ticketsToActivate = (TicketStorage.activationPendingTickets ?: emptyList()).flatMap {
                it.tickets.flatMap { orderPosition ->
                    orderPosition.details!!.map { ticketDetail ->
                        ActivateTicketRequest.ActivationTicket(
                            ticketDetail.id,
                            orderPosition.id,
                            ticketDetail.validFrom!!,
                            ticketDetail.validTo!!
                        )
                    }
                }
            }
            if (ticketsToActivate.isNotEmpty()) {
                val provider = DefaultShopNetworkProvider(shopBackend)
                val (activatedTickets, error) = provider.activateTickets(
                    loginParameters.accessToken,
                    ticketsToActivate
                )
                // The pending list is cleared only when activation returns no error and a non-null
                // result; otherwise it stays stored and is retried on the next call.
                if (error == null && activatedTickets != null) {
                    // Everything was fine -> deleting cached tickets
                    TicketStorage.clearActivationPendingTickets()
                    didActivate = true
                }
            }
            didActivate
        } else {
            // User is not logged in
            false
        }

        // If User has successfully activated a ticket we have to refresh server cache
        if (loginParameters != null) {
            // The reload flag is set after a successful activation so the server returns the newly
            // activated tickets instead of a cached list. The request must therefore run after the
            // activation step, not before.
            val provider = DefaultShopNetworkProvider(shopBackend)
            val result = provider.requestPurchasedTicketsV2(
                from, to, index, maxNumber, timeFilterMask, ticketFilterMask,
                loginParameters.accessToken, didActivate || forceReload
            )
            // A shop error does not stop the call: guest orders are still added and returned
            // alongside this error, so callers can get both tickets and an error.
            shopError = result.error
            result.orderResults?.let { orderResults.addAll(it) }
        }

        // In all cases: Add all guest orders
        val guestOrders = TicketStorage.guestOrders
        // Guest orders from local storage are added whether or not the user is logged in, and are
        // never paged or filtered by the server.
        orderResults.addAll(guestOrders)

        val myTickets = orderResults.toMyTickets().filter { filterTicket ->
            if (filterTicket is PurchasedMyTicket) {
                // Each ticket's validFrom and validTo must parse as ISO 8601; a null parse result
                // throws and aborts the whole call, so one malformed stored ticket fails the
                // entire list.
                val validFrom = ISO8601Formatter.parse(filterTicket.validFrom)!!
                val validTo = ISO8601Formatter.parse(filterTicket.validTo)!!

                if (
                    (from != null && validFrom < from) ||
                    (to != null && validTo > to)
                ) {
                    return@filter false
                }

                val state = filterTicket.validityState

                var isFiltered: Boolean? = null

                // With no time bits set, isFiltered stays null and the ticket is kept. Each later
                // check runs only while no earlier bit has matched, so a mask of 5 keeps ACTIVE or
                // FUTURE tickets and drops HISTORIC ones.
                if (timeFilterMask and 0x01 == 0x01) {
                    // Ticket is active
                    isFiltered = state == MyTicketValidityState.ACTIVE
                }
                if (isFiltered != true && timeFilterMask and 0x04 == 0x04) {
                    // Ticket is in the future
                    isFiltered = state == MyTicketValidityState.FUTURE
                }
                if (isFiltered != true && timeFilterMask and 0x02 == 0x02) {
                    // Ticket is historic
                    isFiltered = state == MyTicketValidityState.HISTORIC
                }

                // Only tickets that are not PurchasedMyTicket skip the date and state filters
                // entirely; CreditMyTicket entries are always kept.
                return@filter isFiltered ?: true
            }
            return@filter true
        }

        // Return error if user is not logged in and has no guest orders
        if (loginParameters == null && guestOrders.isEmpty()) {
            val error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "User is not logged in")
            return LibResult(null, error)
        }

        // Credit tickets get product info on each child ticket, not on the container itself.
        myTickets.forEach { myTicket: MyTicket ->
            if (myTicket is CreditMyTicket) {
                myTicket.purchasedMyTickets.forEach { childTicket ->
                    setUpAdditionalProductInfo(childTicket)
                }
            } else {
                setUpAdditionalProductInfo(myTicket)
            }
        }

        return LibResult(
            myTickets,
            shopError
        ).apply { setValueSerializer(ArrayListSerializer(MyTicket.serializer())) }
    }

    /**
     * Returns the ticket quota balance of all given quota tickets.
     * Method returns error with [TicketingErrorCodes.NotLoggedIn] and no tickets if user is not logged in.
     *
     * @return list of [QuotaTicketInfo] per quota ticket
     */
    suspend fun getQuotaTicketBalance(
    ): LibResult<List<QuotaTicketInfo>> {

        val loginParameters = this.getLoginParameters()
        val shopBackend = this.shopBackend

        // Check if the user is logged in
        val loginName = loginParameters
            ?: return LibResult(
                null,
                TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )

        // Check if we got a shopBackend
        if (shopBackend == null) {
            val error = TicketingError(TicketingErrorCodes.BackendNotConfigured.code,
                "ShopBackend not configured")
            return LibResult(null, error)
        }

        val provider = DefaultShopNetworkProvider(shopBackend)
        val (response, error) = provider.requestQuotaTicketInfo(loginName.accessToken)
        if (error != null) {
            return LibResult(null, error)
        }

        // A null response with no error is treated as an empty balance list, not as an error.
        return LibResult(
            response ?: listOf(),
            null
        ).apply { setValueSerializer(ArrayListSerializer(QuotaTicketInfo.serializer())) }
    }
}
