package net.belteria.ticketing

import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.data.personalization.TicketEntitlement
import net.belteria.ticketing.data.shop.BestPriceResult
import net.belteria.ticketing.data.shop.BestPriceResult.Info
import net.belteria.ticketing.data.shop.BestPriceResult.Passenger
import net.belteria.ticketing.data.shop.BestPriceResult.Ticket
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.productDataFormError
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.util.Cache
import net.belteria.ticketing.validator.TariffValidator
import net.belteria.ticketing.validator.WTBTariffValidator
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

public abstract class TicketManager {
    private var shopBackend: ShopBackend? = null

    private var personalizationBackend: PersonalizationBackend? = null

    private val tariffValidators: List<TariffValidator> = emptyList()


    public suspend fun getProductFromCredit(creditTicket: CreditMyTicket): LibResult<Product> {

        // validate tariff
        val validator = tariffValidators.findLast { it.getTariffKey().equals(creditTicket.tariff , true)  }

        // Tariff not found
        if (validator == null) {
            return LibResult(
                error = TicketingError.productDataFormError(
                    errorCode = ProductDataFormErrorCodes.NotValidTariff.code,
                    message = "Tariff is not valid or available"
                )
            )
        }

        // validate credit my ticket
        if (creditTicket.usedQuota >= creditTicket.allowedQuota) {
            return LibResult(
                error = TicketingError.productDataFormError(
                    errorCode = TicketingErrorCodes.NotEnoughCredit.code,
                    message = "Not enough credit"
                )
            )
        }

        // WTB tariffs are validated against trip result products, every other tariff against the
        // product list. Only the first element of each result is used; a null list is passed on as
        // empty.
        val products: List<Product>? =
            if (validator is WTBTariffValidator) {
                internalGetTripResultsProductList().first
            } else {
                internalGetProductList().first
            }

        // A tariff error takes precedence over a null product, so the validator's own error code
        // reaches the caller.
        val (product, tariffError) = validator.validateCreditMyTicketForProduct(creditTicket, products ?: emptyList())
        if (tariffError != null) {
            return LibResult<Product>(error = tariffError)
        }

        if (product == null) {
            // Neither an error nor a product came back, which is reported as an internal error.
            return LibResult<Product>(error = TicketingError(TicketingErrorCodes.InternalError.code, ""))
        }

        return LibResult<Product>(value = product).apply {
            // The serializer is set so callers can serialize the value without knowing its type.
            valueSerializer = Product.serializer()
        }

    }

    public suspend fun uploadTicketEntitlement(uploadData: EntitlementUploadData): LibResult<List<Long>> {
        // Login parameters and backend are copied to locals once so the null checks below and
        // their later use see the same values.
        val params = loginParameters
        val backend = personalizationBackend

        if (params == null) {
            return LibResult(
                error = TicketingError(
                    errorCode = TicketingErrorCodes.NotLoggedIn.code,
                    message = "",
                ),
            )
        }

        if (backend == null) {
            return LibResult<List<Long>>(
                error = TicketingError(
                    errorCode = TicketingErrorCodes.BackendNotConfigured.code,
                    message = "PersonalizationBackend not configured",
                ),
            )
        }

        // Check that all files are of the same type
        val distinctMimeTypes = uploadData.images.map { image -> image.mimeType }.distinct()
        // An empty image list also passes, since it has no distinct types.
        if (distinctMimeTypes.size > 1) {
            return LibResult<List<Long>>(
                error = TicketingError(
                    errorCode = TicketingErrorCodes.TicketEntitlementDifferentFileTypes.code,
                    message = "Different filetypes in one upload are not supported at the moment",
                ),
            )
        }

        val networkProvider = DefaultPersonalizationNetworkProvider(backend = backend)
        // The access token comes from the login parameters read at the start of the call, so one
        // call uses a single token throughout.
        val (proofIds, ticketingError) = networkProvider.uploadPermitImage(uploadData, params.accessToken)

        return if (ticketingError != null) {
            LibResult<List<Long>>(error = ticketingError)
        } else {
            LibResult<List<Long>>(value = proofIds).apply {
                valueSerializer = ListSerializer(Long.serializer())
            }
        }
    }

    public suspend fun requestTicketEntitlement(enableDocument: Boolean, usage: Int?, id: String, forceReload: Boolean = false): LibResult<List<TicketEntitlement>> {
        val params = loginParameters
        val backend = personalizationBackend

        if (params == null) {
            return LibResult(
                error = TicketingError(
                    errorCode = TicketingErrorCodes.NotLoggedIn.code,
                    message = "",
                ),
            )
        }

        if (backend == null) {
            return LibResult<List<TicketEntitlement>>(
                error = TicketingError(
                    errorCode = TicketingErrorCodes.BackendNotConfigured.code,
                    message = "PersonalizationBackend not configured",
                ),
            )
        }

        val networkProvider = DefaultPersonalizationNetworkProvider(backend = backend)
        val (entitlement, ticketingError) = networkProvider.requestTicketEntitlements(
            accessToken = params.accessToken,
            enableDocument = enableDocument,
            documentCount = usage,
            proofId = id,
            forceReload = forceReload)

        return if (ticketingError != null) {
            LibResult<List<TicketEntitlement>>(error = ticketingError)
        } else if (entitlement != null) {
            LibResult<List<TicketEntitlement>>(value = entitlement).apply {
                valueSerializer = ListSerializer(TicketEntitlement.serializer())
            }
        } else {
            LibResult<List<TicketEntitlement>>(
                error = TicketingError(errorCode = TicketingErrorCodes.InternalError.code, message = "")
            )
        }
    }

    public suspend fun getBestPriceTickets(orderId: String): LibResult<BestPriceResult> {
        val params = loginParameters
        val token = params?.accessToken

        // A login without an access token is treated the same as not being logged in.
        if (params == null || token == null) {
            return LibResult(
                error = TicketingError(
                    errorCode = TicketingErrorCodes.NotLoggedIn.code,
                    message = "",
                ),
            )
        }

        val backend = shopBackend
        if (backend == null) {
            return LibResult<BestPriceResult>(
                error = TicketingError(
                    errorCode = TicketingErrorCodes.BackendNotConfigured.code,
                    message = "",
                ),
            )
        }

        val networkProvider = DefaultShopNetworkProvider(backend = backend)


        // The cache is checked only after the login and backend checks, so a cached result is
        // never returned while logged out or unconfigured. Entries are keyed by order id alone,
        // not by token.
        val cacheKey = "BestPrice-$orderId"
        Cache.get<BestPriceResult>(cacheKey)?.let {
            return LibResult<BestPriceResult>(value = it).apply {
                valueSerializer = BestPriceResult.serializer()
            }
        }

        // toLong throws NumberFormatException for an order id that is not a whole number; it is
        // not turned into a LibResult error.
        val (result, ticketingError) = networkProvider.requestDetailOrder(orderId.toLong(), token)

        if (ticketingError != null) {
            return LibResult<BestPriceResult>(
                error = ticketingError
            )
        }

        if (result == null) {
            return LibResult<BestPriceResult>(
                error = TicketingError(
                    errorCode = TicketingErrorCodes.InternalError.code,
                    message = "",
                )
            )
        }

        // Each ticket's shopping cart items are flattened into one list; every later total, ticket
        // list and passenger list is derived from it in the same order.
        val bestPricePassenger = result.tickets.flatMap { it.shoppingCart }

        // Summed as Double, so totals can carry floating point rounding, e.g. 0.1 + 0.2 gives
        // 0.30000000000000004. An empty cart gives 0.0.
        val toPay = bestPricePassenger.fold(0.0) { acc, passenger -> acc + passenger.grossPrice }
        val toPayTickets: List<Ticket> = bestPricePassenger.map { passenger ->
            Ticket(
                name = passenger.ticketName,
                price = passenger.grossPrice
            )
        }
        val toPayPassenger: List<Passenger> = bestPricePassenger.map { passenger ->
            Passenger(
                passengerType = passenger.passengerType,
                isMainPassenger = passenger.mainPassenger,
                index = passenger.passengerIndex
            )
        }

        val normal = Info(
            toPay = toPay,
            tickets = toPayTickets,
            passengers = toPayPassenger
        )


        println(bestPricePassenger)

        // The partial best price only counts items that belong to a CiBo ticket order
        val partialPassengers = bestPricePassenger.filter { it.ciBoTicketOrderId != null }


        val partialPrice = partialPassengers.fold(0.0) { acc, passenger -> acc + passenger.grossPrice }
        val partialTickets: List<Ticket> = partialPassengers.map { passenger ->
            Ticket(
                name = passenger.ticketName,
                price = passenger.grossPrice
            )
        }
        val partialPassenger: List<Passenger> = partialPassengers.map { passenger ->
            Passenger(
                passengerType = passenger.passengerType,
                isMainPassenger = passenger.mainPassenger,
                index = passenger.passengerIndex
            )
        }

        // The partial view must always include a main passenger, even if that passenger's items
        // are not part of the partial price.
        val partial = Info(
            toPay = partialPrice,
            tickets = partialTickets,
            passengers = if (partialPassenger.any { passenger -> passenger.isMain() }) {
                partialPassenger
            } else {
                // Only reached when no item in the partial list is flagged main; the main
                // passenger is then taken from all items and put in front. first throws if no item
                // at all is flagged main, including when the order has no items.
                val mainPassenger = bestPricePassenger.first { it.mainPassenger }
                listOf(Passenger(
                    passengerType = mainPassenger.passengerType,
                    isMainPassenger = mainPassenger.mainPassenger,
                    index = mainPassenger.passengerIndex
                )) + partialPassenger
            }
        )

        val bestPriceResult = BestPriceResult(
            normal = normal,
            partialBestPrice = partial
        )

        // Only a fully built result is cached; error and null responses return earlier and leave
        // nothing stored, so they are fetched again next time.
        Cache.put(cacheKey, bestPriceResult)

        return LibResult<BestPriceResult>(value = bestPriceResult).apply {
            valueSerializer = BestPriceResult.serializer()
        }

    }
}
