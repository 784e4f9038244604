package net.belteria.ticketing

import kotlinx.serialization.internal.StringSerializer
import net.belteria.common.util.DateTime
import net.belteria.efa.model.EFA
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes.BackendNotConfigured
import net.belteria.ticketing.error.TicketingErrorCodes.InternalError
import net.belteria.ticketing.error.TicketingErrorCodes.NotLoggedIn
import net.belteria.ticketing.error.TicketingErrorCodes.NotValidTariff
import net.belteria.ticketing.error.TicketingErrorCodes.ProductNotPurchasable
import net.belteria.ticketing.error.TicketingErrorCodes.TicketDetailsNotAvailable
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.extension.toExternalMyTicket
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.util.Cache
import net.belteria.ticketing.validator.TariffValidator

abstract class TicketManager {

    private var shopBackend: ShopBackend? = null
    private var personalizationBackend: PersonalizationBackend? = null
    private val tariffValidators: List<TariffValidator> = mutableListOf()
    private val barcodeOfflineProvider: BarcodeOfflineProvider

    companion object {

        /**
         * The cart lives in the companion object, so every TicketManager instance shares the same
         * shopping cart.
         */
        private val currentShoppingCart: ShoppingCart = ShoppingCart()
    }

    suspend fun validateProduct(product: Product, isDirectPurchase: Boolean): LibResult<ValidationResult> {
        // The earlier product with the same efaId is looked up only for the debug log below.
        val products = internalGetProductList().first
        val prevProduct = products?.firstOrNull{ it.efaId == product.efaId }
        logger.debug { "Previous product: $prevProduct" }
        logger.debug { "Product to validate: $product" }
        // the validator registered last for the tariff wins
        val tariffValidator = this.tariffValidators.lastOrNull { it.tariffKey.equals(product.tariff, true) }
        // A product whose tariff matches no registered validator (compared ignoring case) is
        // reported as an invalid tariff without contacting any backend.
        if (tariffValidator == null) {
            return LibResult(ValidationResult(product, false), TicketingError(NotValidTariff.code, "Not valid Tariff"))
        }
        val error = tariffValidator.validateProduct(product, isDirectPurchase, this.personalizationBackend, this.getEfa(), this.getLoginParameters())
        if (error != null) {
            return LibResult(ValidationResult(product, false), error)
        }

        val requestedDateTime = product.getProductOption<DateTimeProductOption>()

        // Every option type except WEEK gets its earliest selectable time reset to the current
        // moment before ticket details are fetched, so a past time cannot be requested.
        if (requestedDateTime != null && requestedDateTime.type != DateTimeProductOption.Type.WEEK) {
            requestedDateTime.earliestDateTime = DateTime()
        }
        val error1 = this.refreshTicketDetails(product, isDirectPurchase)
        if (error1 != null) {
            return LibResult(ValidationResult(product, false), error1)
        }
        // The date option is refreshed twice: here from the ticket detail loaded by
        // refreshTicketDetails, and again after setUpActiveChildProduct, which may change the main
        // ticket detail.
        if (isDirectPurchase && product.mainTicketDetail != null && requestedDateTime?.actualData != null) {
            logger.debug { "Refreshing date time from ticket details" }
            this.refreshDateTimeFromTicketDetails(requestedDateTime, product.mainTicketDetail!!)
        }

        var isPurchasable = isPurchasable(product)
        if (!isPurchasable.isValid()) {
            // Only a direct purchase drops the active child product when the product is not
            // purchasable; otherwise the previous selection is left on the product.
            if (isDirectPurchase) product.activeChildProduct = null
            logger.debug { "Validated product: $product" }
            return LibResult(ValidationResult(product, isPurchasable.isValid()), isPurchasable.error)
        }
        val productWithChildProducts = product
        logger.debug { "Product is purchasable: $isPurchasable" }
        val setupError: TicketingError? =
            tariffValidator.setUpActiveChildProduct(productWithChildProducts, isDirectPurchase, this.getEfa(), this.shopBackend!!, this.getLoginParameters(), currentShoppingCart)
        if (setupError != null) {
            return LibResult(ValidationResult(product, false), setupError)
        }
        val ticketDetails = product.mainTicketDetail
        // Returning here clears the active child product chosen by setUpActiveChildProduct, so a
        // product without a ticket detail id never keeps a half-configured child.
        if (ticketDetails?.id.isNullOrEmpty()) {
            logger.debug { "Ticket details are empty" }
            product.activeChildProduct = null
            return LibResult(ValidationResult(product, false), TicketingError(TicketDetailsNotAvailable.code, "TicketDetail is empty"))
        }

        val newDateTime = product.getProductOption<DateTimeProductOption>()
        if (isDirectPurchase && product.mainTicketDetail != null && newDateTime?.actualData != null) {
            logger.debug { "Refreshing date time from ticket details" }
            refreshDateTimeFromTicketDetails(newDateTime, product.mainTicketDetail!!)
        }
        logger.debug { "Validated product: $product" }
        return LibResult(ValidationResult(product, isPurchasable.isValid()), isPurchasable.error)
    }

    suspend fun getTicketBarcode(id: Long): LibResult<String> {
        val loginParameters = this.getLoginParameters()
        val backend = this.shopBackend
        return when {
            // Login is checked before the backend, so a missing login wins when both are absent.
            loginParameters == null -> LibResult(error = TicketingError(code = NotLoggedIn.code, message = ""))
            backend == null -> LibResult(error = TicketingError(code = BackendNotConfigured.code, message = "ShopBackend not configured"))
            else -> {
                // a barcode stored offline is used before asking the backend
                val offlineBarcode = this.barcodeOfflineProvider.getBarcode(id.toString())
                // An empty string from the offline provider means no stored barcode and falls
                // through to the network request.
                if (offlineBarcode.isNotEmpty()) LibResult(offlineBarcode)
                else {
                    val provider = DefaultShopNetworkProvider(backend)
                    val (qRCodeString: String?, error: TicketingError?) = provider.requestQRCode(id = id, accessToken = loginParameters.accessToken)
                    if (error != null) return LibResult(error = error)
                    else LibResult(qRCodeString ?: "")
                }
            }
        }
    }

    suspend fun saveExternalProduct(product: Product, userId: Long): LibResult<ExternalMyTicket> {
        val loginParameters = this.getLoginParameters()
        val backend = this.personalizationBackend
        return when {
            loginParameters == null -> LibResult(error = TicketingError(code = NotLoggedIn.code, message = ""))
            backend == null -> LibResult(error = TicketingError(code = BackendNotConfigured.code, message = "PersonalizationBackend not configured"))
            // Purchasability is checked before any network call, so a non-purchasable product is
            // never sent to the personalization backend.
            !isPurchasable(product = product).isValid() -> LibResult(error = TicketingError(code = ProductNotPurchasable.code, message ="Product to add is not purchasable"))

            else -> {
                val provider = DefaultPersonalizationNetworkProvider(backend)
                val (ticket: PersonalizationTicket?, error: TicketingError?) = provider.saveExternalProduct(product, userId, loginParameters.accessToken)
                // The cached favourite external products are removed whether or not saving
                // succeeded, so the next read reloads them.
                Cache.remove("Shop/FavouriteExternalProducts")
                when {
                    error != null -> LibResult(error = error)
                    ticket != null -> LibResult(ticket.toExternalMyTicket())
                    else -> LibResult(error = TicketingError(code = InternalError.code, message = ""))
                }
            }
        }
    }

}
