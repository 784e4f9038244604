/*
 * Acts as the single entry point for ticketing: it loads product lists, validates products against
 * tariff validators, manages a shopping cart, places logged-in and guest orders, activates tickets
 * online or offline, and handles favourites, entitlements, subscriptions, homezones and GIS areas.
 * Most public methods follow one pattern: read the login parameters and the needed backend, return
 * NotLoggedIn or BackendNotConfigured when one is missing, build a network provider for the call,
 * and turn its (value, error) pair into a LibResult, with InternalError when both are null. Shared
 * state lives in the companion's cart and languages, the token and barcode offline providers, and
 * the Cache and TicketStorage singletons. login must come before any authenticated call.
 * validateProduct fills mainTicketDetail, which the cart and purchase methods require. Guest
 * purchases go through purchaseGuestOrder, validateGuestOrder and confirmGuestOrder while logged
 * out.
 */
package net.belteria.ticketing

import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer



import net.belteria.common.error.CommonErrorCodes
import net.belteria.common.http.jwt.JWT
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.efa.model.EFA
import net.belteria.ticketing.api.CreateGuestOrderProvider
import net.belteria.ticketing.api.CreateGuestOrderResult
import net.belteria.ticketing.api.EntitlementUploadData
import net.belteria.ticketing.api.FederatedActivationAuthority
import net.belteria.ticketing.api.ValidateGuestOrderResult
import net.belteria.ticketing.blueprint.ProductListGenerator
import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.data.GisArea
import net.belteria.ticketing.data.GisObjects
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.personalization.PersonalizationTicket
import net.belteria.ticketing.data.personalization.TicketEntitlement
import net.belteria.ticketing.data.shop.BestPriceResult
import net.belteria.ticketing.data.shop.BestPriceResult.Info
import net.belteria.ticketing.data.shop.BestPriceResult.Passenger
import net.belteria.ticketing.data.shop.BestPriceResult.Ticket
import net.belteria.ticketing.data.shop.CreateCiBoOrderPayload
import net.belteria.ticketing.data.shop.CreateCiBoOrderResult
import net.belteria.ticketing.data.shop.CreateOrderRequestResult
import net.belteria.ticketing.data.shop.CreateOrderResultPayload
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.CustomerInfo
import net.belteria.ticketing.data.shop.DeleteDependencies
import net.belteria.ticketing.data.shop.ExternalMyTicket
import net.belteria.ticketing.data.shop.LogMessage
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.MyTicketValidityState
import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.data.shop.PaymentMethod
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.data.shop.SubscriptionInfo
import net.belteria.ticketing.data.shop.Voucher
import net.belteria.ticketing.data.shop.Voucher.Type.CiBoAdultVoucher
import net.belteria.ticketing.data.shop.Voucher.Type.CiBoBicycleVoucher
import net.belteria.ticketing.data.shop.Voucher.Type.CiBoChildVoucher
import net.belteria.ticketing.data.shop.Voucher.Type.CiBoVoucher
import net.belteria.ticketing.data.shop.calculateValidToFromValidityModel
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.error.TicketingErrorCodes.BackendNotConfigured
import net.belteria.ticketing.error.TicketingErrorCodes.InternalError
import net.belteria.ticketing.error.TicketingErrorCodes.NotLoggedIn
import net.belteria.ticketing.error.TicketingErrorCodes.NotValidTariff
import net.belteria.ticketing.error.TicketingErrorCodes.ProductNotPurchasable
import net.belteria.ticketing.error.TicketingErrorCodes.TicketDetailsNotAvailable
import net.belteria.ticketing.error.productDataFormError
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.extension.toExternalMyTicket
import net.belteria.ticketing.extension.toMyTickets
import net.belteria.ticketing.generators.order.OrderGenerator
import net.belteria.ticketing.http.ErrorException
import net.belteria.ticketing.http.HTTP
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.gis.GisWFSRequest
import net.belteria.ticketing.http.model.identity.convert
import net.belteria.ticketing.http.model.shop.ActivateTicketRequest
import net.belteria.ticketing.http.model.shop.CiBoTicketDetails
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.http.model.shop.QuotaTicketInfo
import net.belteria.ticketing.http.model.shop.TicketFilter
import net.belteria.ticketing.http.model.shop.TimeFilter
import net.belteria.ticketing.http.model.shop.convert
import net.belteria.ticketing.http.model.shop.homezones.Homezone
import net.belteria.ticketing.http.model.shop.toPayer
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.provider.network.ProductListProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProviderImpl
import net.belteria.ticketing.provider.offline.TokenOfflineProvider
import net.belteria.ticketing.provider.offline.TokenOfflineProviderImpl
import net.belteria.ticketing.security.Security
import net.belteria.ticketing.security.SecurityStatus
import net.belteria.ticketing.util.Cache
import net.belteria.ticketing.util.ticketstorage.TicketStorage
import net.belteria.ticketing.validator.TariffValidator
import net.belteria.ticketing.validator.WTBTariffValidator

/**
 * The three backends are mutable and nullable, and each method reads them again, so a backend
 * assigned after construction is used from the next call on. The order of tariffValidators
 * matters: every lookup by tariff key takes the last matching validator. security defaults to
 * Security.noChecks() and is read only by securityStatus.
 */
abstract class TicketManager constructor(
    var shopBackend: ShopBackend?,
    var efaBackend: EfaBackend?,
    var personalizationBackend: PersonalizationBackend?,
    private val ticketManagerConfig: TicketManagerConfig,
    internal val tariffValidators: List<TariffValidator>,
    private val security: Security = Security.noChecks())
{

    /**
     * State held here is shared by every TicketManager instance in the process, not kept per
     * instance.
     */
    companion object {
        /**
         * There is one cart for all instances. The cart methods, applyVoucher,
         * purchaseShoppingCart, sendCreateOrderResultPayload and validateProduct's child setup all
         * read or change this same object.
         */
        internal val currentShoppingCart = ShoppingCart()

        /**
         * Backing fields for the language properties below, with defaults "de" and "en". They are
         * read by parseTranslatedText and by the description lookup in setUpAdditionalProductInfo.
         */
        private var selLanguage: String = "de"
        private var fallLanguage: String = "en"

        /**
         * The setter logs every change at debug level. The new language affects only texts
         * resolved after the change; descriptions already set on tickets stay as they were.
         */
        var selectedLanguage: String
            get() = selLanguage
            set(value) {
                selLanguage = value
                logger.debug { "selectedLanguage: $value" }
            }

        var fallbackLanguage: String
            get() = fallLanguage
            set(value) {
                fallLanguage = value
                logger.debug { "fallbackLanguage: $value" }
            }

        /**
         * Resolves a translated text in a fixed order: DEFAULT_KEY, then the selected language,
         * then the fallback language, else "". For example, {"en":"Day","de":"Tag"} gives "Tag"
         * with "de" selected; with "fr" selected and fallback "en" it gives "Day"; a null map
         * gives "".
         */
        fun parseTranslatedText(translation: Map<String, String>?): String = translation?.let { trans ->

            if (trans.containsKey("DEFAULT_KEY")) {
                // The non-null assertions hold because containsKey was checked just before and the
                // map's value type is non-nullable.
                trans.get("DEFAULT_KEY")!!
            } else if (trans.containsKey(selectedLanguage)) {
                trans.get(selectedLanguage)!!
            } else if (trans.containsKey(fallbackLanguage)) {
                trans.get(fallbackLanguage)!!
            } else ""
        } ?: ""
    }

    /**
     * The URL of the direct product list. It must be set before any call that reaches
     * internalGetProductList or getExternalProductList, because both assert it is non-null.
     */
    var productDirectListUrl: String? = null
    /**
     * The URL of the trip-results product list, asserted non-null by
     * internalGetTripResultsProductList.
     */
    var productNaListUrl: String? = null

    /**
     * Keeps the login parameters: login saves them, logout deletes them, and every loginParameters
     * read goes through it.
     */
    private var tokenOfflineProvider: TokenOfflineProvider = TokenOfflineProviderImpl()
    /**
     * Keeps barcodes keyed by the ticket detail id as a string. Purchases, guest confirmations and
     * online activations fill it, and getTicketBarcode reads it before asking the backend.
     */
    private val barcodeOfflineProvider: BarcodeOfflineProvider = BarcodeOfflineProviderImpl()

    /**
     * Every construction sets the shared log level to DEBUG. This also affects other users of the
     * same logging configuration.
     */
    init {
        Configuration.setLogLevel(LoggingLevel.DEBUG)
    }

    /**
     * Built once from the validators given at construction and passed to every ProductListProvider
     * created later.
     */
    internal var productListGenerator = ProductListGenerator(tariffValidators)

    /**
     * Read from the offline provider on every access, so it reflects login and logout at once.
     * Methods copy it into a local first, which keeps one value for the whole call and lets smart
     * casts work.
     */
    protected val loginParameters
        get() = tokenOfflineProvider.readLoginParameters()

    /**
     * A new EFA is built from efaBackend on every access. A null efaBackend throws
     * NullPointerException, so any path that uses efa needs that backend.
     */
    val efa: EFA
        get() = efaBackend!!.toEFA()

    /**
     * Hidden products are removed here only, not in the external or trip-results lists. A null
     * list becomes empty, and any error is passed on beside the value, so the caller may get both.
     */
    suspend fun getProductList(updateProductList: Boolean): LibResult<List<Product>> {
        val (productList, error) = internalGetProductList(updateProductList)
        return LibResult(
            value = productList?.filter { it.isHidden.not() } ?: listOf(),
            error = error
        ).apply { valueSerializer = ListSerializer(Product.serializer()) }
    }

    /**
     * Builds a new provider for each call and asserts that personalizationBackend and
     * productDirectListUrl are set. forceReload defaults to false, so internal callers use
     * whatever list the provider keeps unless they ask for a reload.
     */
    protected suspend fun internalGetProductList(forceReload: Boolean = false): Pair<List<Product>?, TicketingError?> {

        val productListProvider = ProductListProvider(
            loginParameters,
            productListGenerator,
            DefaultPersonalizationNetworkProvider(personalizationBackend!!)
        )

        return productListProvider.getProductList(productDirectListUrl!!, forceReload)
    }

    /**
     * Reads external products from the same direct list URL as getProductList, passes
     * updateProductList as the reload flag and does not filter hidden products.
     */
    suspend fun getExternalProductList(updateProductList: Boolean): LibResult<List<Product>> {
        val productListProvider = ProductListProvider(
            loginParameters,
            productListGenerator,
            DefaultPersonalizationNetworkProvider(personalizationBackend!!)
        )
        val (productList, error) = productListProvider.getExternalProductList(productDirectListUrl!!, updateProductList)
        return LibResult(
            value = productList.orEmpty(),
            error = error
        ).apply { valueSerializer = ListSerializer(Product.serializer()) }
    }

    /**
     * Unlike getProductList, the trip-results list is returned without removing hidden products. A
     * null list becomes empty.
     */
    suspend fun getTripResultsProductList(updateProductList: Boolean): LibResult<List<Product>> {
        val (productList, error) = internalGetTripResultsProductList(updateProductList)

        return LibResult(
            value = productList.orEmpty(),
            error = error
        ).apply { valueSerializer = ListSerializer(Product.serializer()) }
    }

    /**
     * Same pattern as internalGetProductList, but with the trip-results URL. WTB validators and
     * the trip-result purchase checks use this list.
     */
    private suspend fun internalGetTripResultsProductList(forceReload: Boolean = false): Pair<List<Product>?, TicketingError?> {
        val productListProvider = ProductListProvider(
            loginParameters,
            productListGenerator,
            DefaultPersonalizationNetworkProvider(personalizationBackend!!)
        )

        return productListProvider.getTripResultsProductList(productNaListUrl!!, forceReload)
    }

    /**
     * A product can be bought when its ticket detail, if it has one, names a ticket, its chosen
     * date lies within the date option's limits, and every option that is not optional holds a
     * value.
     */
    protected fun isPurchasable(product: Product): ProductOptionValidationResult {
        // The date option is looked up once and used for the limit check in the second branch.
        val dateTimeOption = product.getProductOption<DateTimeProductOption>()
        // Only a ticket detail whose id is the empty string fails here. A product without any
        // ticket detail passes this check, so callers that need one also test mainTicketDetail for
        // null.
        val result = if (product.mainTicketDetail?.id?.isEmpty() == true) {
            logger.debug(EmptyTicketDetailLogMessage)
            ProductOptionValidationResult(false, TicketingError(TicketDetailsNotAvailable.code, "TicketDetail is empty"))
        } else if (dateTimeOption?.actualData != null && !dateTimeOption.isDateTimeInLimits()) {
            ProductOptionValidationResult(false, TicketingError(TicketingErrorCodes.ProductNotPurchasableAtSelectedDateTime.code, "The date lies outside the product's validity"))
        } else {
            (product.configurableOptions + product.customRequiredOptions)
                .filterIsInstance<ProductOptionInternal>()
                .firstOrNull { !it.isOptional && it.getActualDataAny() == null }
                ?.let { ProductOptionValidationResult(false, TicketingError(ProductNotPurchasable.code, "${it.optionKey} is missing")) }
                ?: ProductOptionValidationResult(true)
        }
        // Every outcome is logged, including success.
        logger.debug(ProductPurchasableLogMessage(result))
        return result
    }

    /**
     * Validation runs in a fixed order: tariff validator, validator checks, earliest date reset,
     * ticket-detail refresh, purchasability, child product setup, final ticket-detail check and
     * date sync. The product passed in is changed in place and returned inside the
     * ValidationResult, whether valid or not.
     */
    suspend fun validateProduct(product: Product, isDirectPurchase: Boolean): LibResult<ValidationResult> {
        // The product list is loaded only to find the earlier version of the product for the debug
        // log.
        val products = internalGetProductList().first
        val prevProduct = products?.firstOrNull{ it.efaId == product.efaId }
        logger.debug { "Previous product: $prevProduct" }
        logger.debug { "Product to validate: $product" }
        // the validator registered last for the tariff wins
        val tariffValidator = this.tariffValidators.lastOrNull { it.tariffKey.equals(product.tariff, true) }
        // Without a validator for the product's tariff (compared ignoring case), validation stops
        // before any network call.
        if (tariffValidator == null) {
            return LibResult(ValidationResult(product, false), TicketingError(NotValidTariff.code, "Not valid Tariff"), ValidationResult.serializer())
        }
        // Validator-specific rules are checked before anything is fetched, so a rejected product
        // keeps its old ticket detail.
        val error = tariffValidator.validateProduct(product, isDirectPurchase, this.personalizationBackend, this.efa, this.loginParameters)
        if (error != null) {
            return LibResult(ValidationResult(product, false), error, ValidationResult.serializer())
        }

        val requestedDateTime = product.getProductOption<DateTimeProductOption>()

        // For every type except WEEK, the earliest allowed date-time is moved to the current
        // moment before the limits are checked in isPurchasable.
        if (requestedDateTime != null && requestedDateTime.type != DateTimeProductOption.Type.WEEK) {
            requestedDateTime.setEarliestDateTime(DateTime())
        }
        // With isDirectPurchase as refreshOptions, this fetches and attaches mainTicketDetail,
        // updates the child price and, for direct purchases, the date and product number options.
        // A fetch error ends validation.
        val error1 = this.refreshTicketDetails(product, isDirectPurchase)
        if (error1 != null) {
            return LibResult(ValidationResult(product, false), error1, ValidationResult.serializer())
        }
        // Takes the hour and minute, and for FIXED_DATE_TIME the whole date, from the fetched
        // validFrom. This runs only when a date was chosen.
        if (isDirectPurchase && product.mainTicketDetail != null && requestedDateTime?.actualData != null) {
            logger.debug { "Refreshing date time from ticket details" }
            this.refreshDateTimeFromTicketDetails(requestedDateTime, product.mainTicketDetail!!)
        }

        // On failure, a direct purchase loses its activeChildProduct, so no outdated child stays
        // attached to a rejected product.
        var isPurchasable = isPurchasable(product)
        if (!isPurchasable.isValid) {
            if (isDirectPurchase) product.activeChildProduct = null
            logger.debug { "Validated product: $product" }
            return LibResult(ValidationResult(product, isPurchasable.isValid), isPurchasable.error, ValidationResult.serializer())
        }
        val productWithChildProducts = product
        logger.debug { "Product is purchasable: $isPurchasable" }
        // The validator picks and sets the active child. It gets the shared cart and asserts that
        // shopBackend is set.
        val setupError: TicketingError? =
            tariffValidator.setUpActiveChildProduct(productWithChildProducts, isDirectPurchase, this.efa, this.shopBackend!!, this.loginParameters, currentShoppingCart)
        if (setupError != null) {
            return LibResult(ValidationResult(product, false), setupError, ValidationResult.serializer())
        }
        val ticketDetails = product.mainTicketDetail
        // The child setup can leave the product without a usable ticket detail. Unlike
        // isPurchasable, a null detail also fails here, and the child is cleared.
        if (ticketDetails?.id.isNullOrEmpty()) {
            logger.debug { "Ticket details are empty" }
            product.activeChildProduct = null
            return LibResult(ValidationResult(product, false), TicketingError(TicketDetailsNotAvailable.code, "TicketDetail is empty"), ValidationResult.serializer())
        }

        // The date option is read again after the child setup, and for direct purchases it is
        // synced once more from mainTicketDetail.
        val newDateTime = product.getProductOption<DateTimeProductOption>()
        if (isDirectPurchase && product.mainTicketDetail != null && newDateTime?.actualData != null) {
            logger.debug { "Refreshing date time from ticket details" }
            refreshDateTimeFromTicketDetails(newDateTime, product.mainTicketDetail!!)
        }
        logger.debug { "Validated product: $product" }
        // The result uses the isPurchasable outcome from before the child setup, which passed at
        // that point.
        return LibResult(ValidationResult(product, isPurchasable.isValid), isPurchasable.error, ValidationResult.serializer())
    }

    /**
     * Checks run in order: login, then shop backend. The offline barcode store comes first, so a
     * ticket whose barcode was saved at purchase or activation can be shown without a network
     * call.
     */
    suspend fun getTicketBarcode(id: Long): LibResult<String> {
        val loginParameters = this.loginParameters
        val backend = this.shopBackend
        return when {
            loginParameters == null -> LibResult(error = TicketingError(code = NotLoggedIn.code, message = ""))
            backend == null -> LibResult(error = TicketingError(code = BackendNotConfigured.code, message = "ShopBackend not configured"))
            else -> {
                // a barcode stored offline is used before asking the backend
                val offlineBarcode = this.barcodeOfflineProvider.getBarcode(id.toString())
                // A non-empty stored barcode is returned as is; an empty one means nothing is
                // stored.
                if (offlineBarcode.isNotEmpty()) LibResult.success(offlineBarcode)
                else {
                    val provider = DefaultShopNetworkProvider(backend)
                    // The backend is asked for the QR code string with the user's token. A null
                    // code without an error becomes a successful empty string.
                    val (qRCodeString: String?, error: TicketingError?) = provider.requestQRCode(id = id, accessToken = loginParameters.accessToken)
                    if (error != null) return LibResult(error = error)
                    else LibResult.success(qRCodeString ?: "")
                }
            }
        }
    }

    /**
     * Checks run in order: login, personalization backend, then purchasability. A product that
     * fails isPurchasable is never sent.
     */
    suspend fun saveExternalProduct(product: Product, userId: Long): LibResult<ExternalMyTicket> {
        val loginParameters = this.loginParameters
        val backend = this.personalizationBackend
        return when {
            loginParameters == null -> LibResult(error = TicketingError(code = NotLoggedIn.code, message = ""))
            backend == null -> LibResult(error = TicketingError(code = BackendNotConfigured.code, message = "PersonalizationBackend not configured"))
            !isPurchasable(product = product).isValid -> LibResult(error = TicketingError(code = ProductNotPurchasable.code, message ="Product to add is not purchasable"))

            else -> {
                val provider = DefaultPersonalizationNetworkProvider(backend)
                val (ticket: PersonalizationTicket?, error: TicketingError?) = provider.saveExternalProduct(product, userId, loginParameters.accessToken)
                // The cached favourite external products are dropped after the call whether it
                // worked or not, so the next read goes to the backend.
                Cache.remove("Shop/FavouriteExternalProducts")
                // The backend error comes first. A saved ticket is turned into an
                // ExternalMyTicket, and neither value gives InternalError.
                when {
                    error != null -> LibResult(error = error)
                    ticket != null -> LibResult.success(ticket.toExternalMyTicket())
                    else -> LibResult(error = TicketingError(code = InternalError.code, message = ""))
                }
            }
        }
    }

    /**
     * This call returns the external tickets of the user.
     * To, return the external tickets, it is necessary to call the [login] method before.
     *
     * @return List of external tickets
     */
    suspend fun getExternalProducts(): LibResult<List<ExternalMyTicket>> {
        val loginParameters = loginParameters
        val personalizationBackend = personalizationBackend

        when {
            loginParameters == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.NotLoggedIn.code, ""))
            }

            personalizationBackend == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "PersonalizationBackend not configured"))
            }

            else -> {
                val networkProvider = DefaultPersonalizationNetworkProvider(personalizationBackend)
                val (externalProducts, error) = networkProvider.requestSavedExternalProducts(loginParameters.accessToken)
                return if (error != null) {
                    LibResult.error(error)
                } else {
                    // A null list without an error is reported as an empty success, not as an
                    // error.
                    LibResult.success(externalProducts?.map { it.toExternalMyTicket() }?.toList() ?: emptyList())
                }
            }
        }
    }

    /**
     * Deletes an external ticket.
     * To, delete the external ticket, it is necessary to call the [login] method before.
     *
     * @param externalMyTicketId the external ticket in specific.
     *
     * @return the response of the backend
     */
    suspend fun deleteExternalProduct(externalMyTicketId: String): LibResult<String> {
        val loginParameters = loginParameters
        val personalizationBackend = personalizationBackend

        when {
            loginParameters == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.NotLoggedIn.code, ""))
            }

            personalizationBackend == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "PersonalizationBackend not configured"))
            }

            else -> {
                val networkProvider = DefaultPersonalizationNetworkProvider(personalizationBackend)
                val (response, error) = networkProvider.deleteExternalProduct(
                    externalMyTicketId,
                    loginParameters.accessToken
                )
                // Invalidate the cached favourite external products
                Cache.remove("Shop/FavouriteExternalProducts")

                // The backend's response string is passed through unchanged. A call with neither
                // response nor error gives InternalError.
                return when {
                    error != null -> LibResult.error(error)
                    response != null -> LibResult.success(response)
                    else -> LibResult.error(TicketingError(TicketingErrorCodes.InternalError.code, ""))
                }
            }
        }
    }

    /**
     * Adds to favourite the [Product] in specific.
     * To, add to favourite the [Product], it is necessary to call the [login] method before.
     *
     * @param product the [Product] to add to the favourites.
     * @param userId the specific user id.
     *
     * @return the matching [Product] marked as favourite, or an error.
     */
    suspend fun addFavouriteProduct(product: Product, userId: Long): LibResult<Product> {
        val loginParameters = loginParameters
        val personalizationBackend = personalizationBackend

        when {
            loginParameters == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.NotLoggedIn.code, ""))
            }

            personalizationBackend == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "PersonalizationBackend not configured"))
            }

            else -> {
                // The form carries only efaId and tariff. A null tariff becomes "", which matches
                // only a validator whose tariffKey is empty ignoring case.
                val productDataForm = DefaultProductDataForm(
                    efaId = product.efaId,
                    tariff = product.tariff ?: ""
                )

                // The catalogue product is found through the tariff validator as a direct
                // purchase. The returned product is a copy of this catalogue entry, not the
                // argument.
                val originalProduct = getOriginalProduct(
                    productDataForm,
                    internalGetProductList().first ?: emptyList(),
                    true
                ) ?: return LibResult.error(TicketingError(TicketingErrorCodes.NotMatchingProduct.code, ""))

                val networkProvider = DefaultPersonalizationNetworkProvider(personalizationBackend)
                // The current favourites are fetched first, so a product that is already a
                // favourite is returned as such without adding a second entry.
                val (myFavouriteTickets, favouriteError) = networkProvider.getFavouriteProducts(loginParameters.accessToken)

                if (favouriteError != null) {
                    return LibResult.error(favouriteError)
                }

                // Matching here uses exact, case-sensitive equality of the entry key and efaId and
                // ignores the tariff, unlike getFavouriteProducts.
                myFavouriteTickets?.forEach {
                    if (it.key == product.efaId) {
                        return LibResult.success(originalProduct.copy(isFavourite = true))
                    }
                }

                // The response is checked only for being non-null. The returned product's
                // isFavourite comes from this method, not from the backend.
                val (favouriteTicket, error) = networkProvider.addFavouriteProduct(
                    originalProduct,
                    userId,
                    loginParameters.accessToken
                )
                return when {
                    error != null -> LibResult.error(error)
                    favouriteTicket != null -> LibResult.success(originalProduct.copy(isFavourite = true))
                    else -> LibResult.error(TicketingError(TicketingErrorCodes.InternalError.code, ""))
                }
            }
        }
    }

    /**
     * Removes from favourite the [Product] in specific.
     * To, remove from favourite the [Product], it is necessary to call the [login] method before.
     *
     * @param product the [Product] to remove from the favourites.
     *
     * @return the matching [Product] marked as not favourite, or an error.
     */
    suspend fun deleteFavouriteProduct(product: Product): LibResult<Product> {
        val loginParameters = loginParameters
        val personalizationBackend = personalizationBackend

        when {
            loginParameters == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.NotLoggedIn.code, ""))
            }

            personalizationBackend == null -> {
                return LibResult.error(TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "PersonalizationBackend not configured"))
            }

            else -> {
                val productDataForm = DefaultProductDataForm(
                    efaId = product.efaId,
                    tariff = product.tariff ?: ""
                )

                val originalProduct = getOriginalProduct(
                    productDataForm,
                    internalGetProductList().first ?: emptyList(),
                    true
                ) ?: return LibResult.error(TicketingError(TicketingErrorCodes.NotMatchingProduct.code, ""))

                val networkProvider = DefaultPersonalizationNetworkProvider(personalizationBackend)
                val (myFavouriteTickets, favouriteError) = networkProvider.getFavouriteProducts(loginParameters.accessToken)

                if (favouriteError != null) {
                    return LibResult.error(favouriteError)
                }

                // When no favourite entry has the product's efaId, nothing is removed and the
                // catalogue product is returned as not favourite.
                val favouriteTicket = myFavouriteTickets?.let { tickets ->
                    tickets.firstOrNull {
                        it.key == product.efaId
                    } ?: return LibResult.success(originalProduct.copy(isFavourite = false))
                }

                // Removal uses the backend entry's id, not the product's efaId.
                val (response, error) = networkProvider.removeFavouriteProduct(favouriteTicket!!.id.toString(), loginParameters.accessToken)
                return when {
                    error != null -> LibResult.error(error)
                    response != null -> LibResult.success(originalProduct.copy(isFavourite = false))
                    else -> LibResult.error(TicketingError(TicketingErrorCodes.InternalError.code, ""))
                }
            }
        }
    }

    /**
     * Get favourite tickets of the current logged-in user as list of products.
     *
     * Method returns error with [TicketingErrorCodes.NotLoggedIn] and no tickets if user is not logged in
     * TicketManager returns error with [TicketingErrorCodes.BackendNotConfigured] if PersonalizationBackend is not given
     */
    suspend fun getFavouriteProducts(): LibResult<List<Product>> {
        val loginParameters = this.loginParameters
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

        // The full direct product list is needed to turn favourite entries back into products. Its
        // error ends the call before favourites are fetched.
        val (list, error) = this.internalGetProductList()
        if (error != null) {
            return LibResult(null, error)
        }

        if (list == null) {
            return LibResult(null, TicketingError(TicketingErrorCodes.InternalError.code, ""))
        }

        val provider =
            DefaultPersonalizationNetworkProvider(personalizationBackend)
        // The favourites are fetched with the token of the login checked above.
        val (response, error2) = provider.getFavouriteProducts(loginName.accessToken)
        if (error2 != null) {
            return LibResult(null, error2)
        }
        if (response == null) {
            return LibResult(null, TicketingError(TicketingErrorCodes.InternalError.code, ""))
        }

        val favouriteProducts = ArrayList<Product>()
        // Each entry is matched by efaId and tariff, both ignoring case. Entries without a product
        // in the list are left out without an error. For example, entries (A, T) and (B, T) with
        // only A in the list give one product, A, marked favourite. The output keeps the backend's
        // order.
        for (responseItem in response) {
            val productId = responseItem.key
            val tariff = responseItem.tariff
            val product =
                list.firstOrNull { it.efaId.equals(productId, true) && it.tariff.equals(tariff, true) }
            if (product != null) {
                favouriteProducts.add(product.copy(isFavourite = true))
            }
        }

        return LibResult<List<Product>>(
            favouriteProducts,
            null
        ).apply { setValueSerializer(ListSerializer(Product.serializer())) }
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

        val loginParameters = this.loginParameters
        val shopBackend = this.shopBackend

        // The backend is checked before the login, because a logged-out user can still get guest
        // orders.
        if (shopBackend == null) {
            val error = TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "")
            return LibResult(null, error)
        }

        val orderResults = arrayListOf<OrderResult>()
        var shopError: TicketingError? = null

        // Only with a login are tickets that were activated offline reported to the server. Each
        // stored pending order position becomes one activation request per ticket detail. The
        // assertions rely on activateTicketOffline having stored details with validFrom and
        // validTo.
        val didActivate = if (loginParameters != null) {
            // Check if there is any ticket to activate
            var didActivate = false
            val ticketsToActivate = (TicketStorage.getActivationPendingTickets() ?: emptyList()).flatMap {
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
                // The pending store is cleared only when there is no error and the result is
                // non-null. Otherwise the tickets stay pending and are sent again on the next
                // call.
                if (error == null && activatedTickets != null) {
                    // Everything was fine -> deleting cached tickets
                    TicketStorage.clearActivationPendingTickets()
                    didActivate = true
                }
            }
            // didActivate is true only when pending tickets existed and were accepted.
            didActivate
        } else {
            // User is not logged in
            false
        }

        // If User has successfully activated a ticket we have to refresh server cache
        if (loginParameters != null) {
            val provider = DefaultShopNetworkProvider(shopBackend)
            // A successful activation forces a server reload, like forceReload does, so the
            // returned tickets show the new activation state.
            val result = provider.requestPurchasedTicketsV2(
                from, to, index, maxNumber, timeFilterMask, ticketFilterMask,
                loginParameters.accessToken, didActivate || forceReload
            )
            // The shop error is kept, not returned at once, so guest orders and any partial
            // results still reach the caller together with it.
            shopError = result.error
            result.orderResults?.let { orderResults.addAll(it) }
        }

        // In all cases: Add all guest orders
        val guestOrders = TicketStorage.getGuestOrders()
        orderResults.addAll(guestOrders)

        // Only PurchasedMyTicket entries are filtered; every other ticket type passes. A ticket
        // starting before from or ending after to is dropped. The mask bits are then tried in the
        // order ACTIVE (1), FUTURE (4), HISTORIC (2) until one matches. With mask 5, a future
        // ticket is kept and a historic one dropped. With mask 0, no bit is tested and every
        // ticket in range is kept.
        val myTickets = orderResults.toMyTickets().filter { filterTicket ->
            if (filterTicket is PurchasedMyTicket) {
                // Both validity strings must parse, or the non-null assertions throw.
                val validFrom = ISO8601Formatter.parse(filterTicket.validFrom)!!
                val validTo = ISO8601Formatter.parse(filterTicket.validTo)!!

                if (
                    (from != null && validFrom < from) ||
                    (to != null && validTo > to)
                ) {
                    return@filter false
                }

                val state = filterTicket.getValidityState()

                var isFiltered: Boolean? = null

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

                return@filter isFiltered ?: true
            }
            return@filter true
        }

        // Return error if user is not logged in and has no guest orders
        if (loginParameters == null && guestOrders.isEmpty()) {
            val error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "User is not logged in")
            return LibResult(null, error)
        }

        // For credit tickets, descriptions are added to each child ticket, not to the credit
        // ticket itself.
        myTickets.forEach { myTicket: MyTicket ->
            if (myTicket is CreditMyTicket) {
                myTicket.purchasedMyTickets.forEach { childTicket ->
                    setUpAdditionalProductInfo(childTicket)
                }
            } else {
                setUpAdditionalProductInfo(myTicket)
            }
        }

        // The result may carry both the tickets and the shop error from the server request.
        return LibResult(
            myTickets,
            shopError
        ).apply { setValueSerializer(ListSerializer(MyTicket.serializer())) }
    }

    /**
     * Returns the ticket quota balance of all given quota tickets.
     * Method returns error with [TicketingErrorCodes.NotLoggedIn] and no tickets if user is not logged in.
     *
     * @return list of [QuotaTicketInfo] per quota ticket
     */
    suspend fun getQuotaTicketBalance(
    ): LibResult<List<QuotaTicketInfo>> {

        val loginParameters = this.loginParameters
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
        // The quota list is fetched with the token of the checked login. A null response without
        // an error becomes an empty successful list.
        val (response, error) = provider.requestQuotaTicketInfo(loginName.accessToken)
        if (error != null) {
            return LibResult(null, error)
        }

        return LibResult(
            response ?: listOf(),
            null
        ).apply { setValueSerializer(ListSerializer(QuotaTicketInfo.serializer())) }
    }

    /**
     * Builds a purchasable product from a credit ticket. The last registered validator for the
     * ticket's tariff (ignoring case) does the conversion, using the product list that suits its
     * kind.
     */
    public suspend fun getProductFromCredit(creditTicket: CreditMyTicket): LibResult<Product> {

        // validate tariff
        val validator = tariffValidators.findLast { it.tariffKey.equals(creditTicket.tariff , true)  }

        // Tariff not found
        if (validator == null) {
            return LibResult(
                error = TicketingError.productDataFormError(
                    code = ProductDataFormErrorCodes.NotValidTariff.code,
                    message = "Tariff is not valid or available"
                )
            )
        }

        // validate credit my ticket
        if (creditTicket.usedQuota >= creditTicket.allowedQuota) {
            return LibResult(
                error = TicketingError.productDataFormError(
                    code = TicketingErrorCodes.NotEnoughCredit.code,
                    message = "Not enough credit"
                )
            )
        }

        // WTB validators get the trip-results list and all others get the direct list. A failed
        // load is passed on as an empty list, not as an error.
        val products: List<Product>? =
            if (validator is WTBTariffValidator) {
                internalGetTripResultsProductList().first
            } else {
                internalGetProductList().first
            }

        // The validator's own error comes first. A null product without an error gives
        // InternalError.
        val (product, tariffError) = validator.validateCreditMyTicketForProduct(creditTicket, products ?: emptyList())
        if (tariffError != null) {
            return LibResult<Product>(error = tariffError)
        }

        if (product == null) {
            return LibResult<Product>(error = TicketingError(TicketingErrorCodes.InternalError.code, ""))
        }

        return LibResult<Product>(value = product).apply {
            valueSerializer = Product.serializer()
        }

    }

    /**
     * Uploads the proof images after login and backend checks. On success it returns the proof ids
     * from the backend.
     */
    public suspend fun uploadTicketEntitlement(uploadData: EntitlementUploadData): LibResult<List<Long>> {
        val params = loginParameters
        val backend = personalizationBackend

        if (params == null) {
            return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    message = "",
                ),
            )
        }

        if (backend == null) {
            return LibResult<List<Long>>(
                error = TicketingError(
                    code = TicketingErrorCodes.BackendNotConfigured.code,
                    message = "PersonalizationBackend not configured",
                ),
            )
        }

        // Check that all files are of the same type
        val distinctMimeTypes = uploadData.images.map { image -> image.mimeType }.distinct()
        if (distinctMimeTypes.size > 1) {
            return LibResult<List<Long>>(
                error = TicketingError(
                    code = TicketingErrorCodes.TicketEntitlementDifferentFileTypes.code,
                    message = "Different filetypes in one upload are not supported at the moment",
                ),
            )
        }

        val networkProvider = DefaultPersonalizationNetworkProvider(backend = backend)
        // The backend gets all images in one request, with the user's token.
        val (proofIds, ticketingError) = networkProvider.uploadPermitImage(uploadData, params.accessToken)

        return if (ticketingError != null) {
            LibResult<List<Long>>(error = ticketingError)
        } else {
            // A null id list without an error still gives a result with no error.
            LibResult<List<Long>>(value = proofIds).apply {
                valueSerializer = ListSerializer(Long.serializer())
            }
        }
    }

    /**
     * usage is sent as documentCount and id as proofId. forceReload is passed through to the
     * provider.
     */
    public suspend fun requestTicketEntitlement(enableDocument: Boolean, usage: Int?, id: String, forceReload: Boolean = false): LibResult<List<TicketEntitlement>> {
        val params = loginParameters
        val backend = personalizationBackend

        if (params == null) {
            return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    message = "",
                ),
            )
        }

        if (backend == null) {
            return LibResult<List<TicketEntitlement>>(
                error = TicketingError(
                    code = TicketingErrorCodes.BackendNotConfigured.code,
                    message = "PersonalizationBackend not configured",
                ),
            )
        }

        // The provider is built from the personalization backend checked just above.
        val networkProvider = DefaultPersonalizationNetworkProvider(backend = backend)
        val (entitlement, ticketingError) = networkProvider.requestTicketEntitlements(
            accessToken = params.accessToken,
            enableDocument = enableDocument,
            documentCount = usage,
            proofId = id,
            forceReload = forceReload)

        // An error wins, then a non-null entitlement list. A list with neither gives
        // InternalError.
        return if (ticketingError != null) {
            LibResult<List<TicketEntitlement>>(error = ticketingError)
        } else if (entitlement != null) {
            LibResult<List<TicketEntitlement>>(value = entitlement).apply {
                valueSerializer = ListSerializer(TicketEntitlement.serializer())
            }
        } else {
            LibResult<List<TicketEntitlement>>(
                error = TicketingError(code = TicketingErrorCodes.InternalError.code, message = "")
            )
        }
    }

    /**
     * Compares the full price of an order with the part that belongs to CiBo ticket orders.
     * Results are cached per order id, and orderId must hold a decimal number because it is
     * converted with toLong.
     */
    public suspend fun getBestPriceTickets(orderId: String): LibResult<BestPriceResult> {
        val params = loginParameters
        val token = params?.accessToken

        // The token check repeats the login check for the non-null type of accessToken.
        if (params == null || token == null) {
            return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    message = "",
                ),
            )
        }

        val backend = shopBackend
        if (backend == null) {
            return LibResult<BestPriceResult>(
                error = TicketingError(
                    code = TicketingErrorCodes.BackendNotConfigured.code,
                    message = "",
                ),
            )
        }

        val networkProvider = DefaultShopNetworkProvider(shopBackend = backend)


        // A cached result is returned before any network call, so later changes to the order show
        // only after Cache is cleared by clearCache, logout or a login by another user.
        val cacheKey = "BestPrice-$orderId"
        Cache.get<BestPriceResult>(cacheKey)?.let {
            return LibResult<BestPriceResult>(value = it).apply {
                valueSerializer = BestPriceResult.serializer()
            }
        }

        val (result, ticketingError) = networkProvider.requestDetailOrder(orderId.toLong(), token)

        if (ticketingError != null) {
            return LibResult<BestPriceResult>(
                error = ticketingError
            )
        }

        if (result == null) {
            return LibResult<BestPriceResult>(
                error = TicketingError(
                    code = TicketingErrorCodes.InternalError.code,
                    message = "",
                )
            )
        }

        // All shopping cart lines of all tickets in the order are flattened into one passenger
        // list.
        val bestPricePassenger = result.tickets.flatMap { it.shoppingCart }

        // The accumulated price is the sum of every line's grossPrice. For example, 2.5 and 1.2
        // give 3.7. Ticket and passenger lists keep the same order.
        val toPay = bestPricePassenger.fold(0.0) { acc, passenger -> acc + passenger.grossPrice }
        val toPayTickets: List<Ticket> = bestPricePassenger.map { passenger ->
            Ticket(
                name = passenger.ticketName,
                price = passenger.grossPrice
            )
        }
        val toPayPassenger: List<Passenger> = bestPricePassenger.map { passenger ->
            Passenger(
                type = passenger.passengerType,
                isMain = passenger.mainPassenger,
                index = passenger.passengerIndex
            )
        }

        val normal = Info(
            price = toPay,
            tickets = toPayTickets,
            passengers = toPayPassenger
        )


        println(bestPricePassenger)

        // The partial best price only counts items that belong to a CiBo ticket order
        val partialPassengers = bestPricePassenger.filter { it.ciBoTicketOrderId != null }


        // The partial price sums only the CiBo lines. For example, lines of 2.5 (CiBo) and 1.2
        // (not CiBo) give 2.5.
        val partialPrice = partialPassengers.fold(0.0) { acc, passenger -> acc + passenger.grossPrice }
        val partialTickets: List<Ticket> = partialPassengers.map { passenger ->
            Ticket(
                name = passenger.ticketName,
                price = passenger.grossPrice
            )
        }
        val partialPassenger: List<Passenger> = partialPassengers.map { passenger ->
            Passenger(
                type = passenger.passengerType,
                isMain = passenger.mainPassenger,
                index = passenger.passengerIndex
            )
        }

        // When no CiBo line belongs to the main passenger, the order's first main passenger is put
        // in front. For example, a partial list holding only a child at index 2 becomes [main
        // adult at index 1, child at index 2]. first requires a main passenger somewhere in the
        // order, or it throws NoSuchElementException.
        val partial = Info(
            price = partialPrice,
            tickets = partialTickets,
            passengers = if (partialPassenger.any { passenger -> passenger.isMain }) {
                partialPassenger
            } else {
                val mainPassenger = bestPricePassenger.first { it.mainPassenger }
                listOf(Passenger(
                    type = mainPassenger.passengerType,
                    isMain = mainPassenger.mainPassenger,
                    index = mainPassenger.passengerIndex
                )) + partialPassenger
            }
        )

        // accumulated describes the whole order and currentOrder describes the CiBo part.
        val bestPriceResult = BestPriceResult(
            accumulated = normal,
            currentOrder = partial
        )

        // Stored under the same key read above, so later calls for this order skip the network.
        Cache.put(cacheKey, bestPriceResult)

        return LibResult<BestPriceResult>(value = bestPriceResult).apply {
            valueSerializer = BestPriceResult.serializer()
        }

    }

    /**
     * Activates a MyTicket for a specific time. Tickets can be activated only once.
     * Before activating a MyTicket, please make sure that it is a Ticket which can be activated.
     * E.g. MyTicket.usedQuota == 0 and the current time lies between MyTicket.activationFrom and MyTicket.activationUntil
     */
    suspend fun activateTicket(myTicket: PurchasedMyTicket): LibResult<PurchasedMyTicket> {
        // Check if the user is logged in, so the accessToken of the currently logged-in user can be used for APIs requiring authentication
        val loginParameters = loginParameters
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
        // The current time is taken once and used for the activation window check.
        val now = DateTime()
        // A ticket without either activation bound is not an activation ticket and is rejected
        // before the window check.
        if (myTicket.activationFrom == null || myTicket.activationUntil == null) {
            return LibResult(
                value = null,
                error = TicketingError(
                    TicketingErrorCodes.NotAnActivationTicket.code,
                    "The selected ticket is no ActivationTicket"
                )
            )
        }
        // Both bounds are inclusive: a current time equal to activationFrom or activationUntil
        // passes.
        if (now < myTicket.activationFrom || now > myTicket.activationUntil) {
            return LibResult(
                value = null,
                error = TicketingError(
                    TicketingErrorCodes.OutsideOfActivationInterval.code,
                    "The ticket cannot be activated anymore. e.g. expired activation time"
                )
            )
        }
        // A ticket counts as already activated only when both parsed validity dates have a year
        // above 1 and usedQuota is exactly 1. If validFrom's year is 1 or less, validTo is not
        // even parsed. Both strings must parse, or the assertions throw.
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
        // One ticket is activated starting now. The detail and order ids are strings on MyTicket
        // and are converted with toLong, and no end time is sent.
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

        // Online activation counts only with no error and a non-empty result. Anything else goes
        // to the offline path or to the error return.
        if (networkError == null && !apiResult.isNullOrEmpty()) {
            // Pick the activated ticket out of the returned orders
            val activatedMyTicket = apiResult.toMyTickets().firstOrNull {
                it is PurchasedMyTicket && it.orderTicketDetailId == myTicket.orderTicketDetailId
            }
            // The barcode is stored offline under the detail id, so getTicketBarcode can show it
            // without a network call. The ticket also gets its descriptions and terms.
            activatedMyTicket?.let {
                if (activatedMyTicket.barcode.isNotEmpty()) barcodeOfflineProvider.putBarcode(activatedMyTicket.orderTicketDetailId,
                    activatedMyTicket.barcode)
                setUpAdditionalProductInfo(activatedMyTicket)
            }

            val ticketAsValue = LibResult(
                value = activatedMyTicket as PurchasedMyTicket,
                error = null
            ).apply {
                setValueSerializer(PurchasedMyTicket.serializer())
            }
            return ticketAsValue
        } else {
            // Offline activation is tried only when the configuration allows it. It covers both a
            // network error and an empty result.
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
            // Without offline activation, or when it gives no ticket, the network error is
            // returned, or InternalError when the network call gave none.
            return LibResult(
                value = null,
                error = networkError ?: TicketingError.fromErrorCode(TicketingErrorCodes.InternalError)
            )
        }
    }

    /**
     * Called only after activateTicket has checked the login and the backend, which is what makes
     * the non-null assertions on shopBackend and loginParameters hold.
     */
    private suspend fun activateTicketOffline(myTicket: PurchasedMyTicket): Pair<PurchasedMyTicket?, TicketingError?> {
        // The stored orders are read through TicketStorage with the shop backend and token, and
        // the first order holding a detail with this ticket's detail id is used.
        val orderResult = TicketStorage.getTickets(
            payload = ListOrdersV2Request.Payload(null, null, null, null, 5, 15),
            backend = shopBackend!!,
            accessToken = loginParameters!!.accessToken)
            .orEmpty()
            .find {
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
        // The order position is chosen by orderTicketId. first throws if the found order has no
        // position with that id.
        val ticket = orderResult.tickets.first { it.id == myTicket.orderTicketId.toLong() }
        val now = DateTime()
        val validFrom = ISO8601Formatter.format(now)
        // validTo comes from the ticket's validity model, starting now, in the configured time
        // zone. Without a result, offline activation is refused and nothing is stored.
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
        // Only the matching detail goes into the stored copy. The pending order holds just this
        // one position and detail, with validity, usedQuota 1 and activation time set.
        val detail = ticket.details!!.first { it.id == myTicket.orderTicketDetailId.toLong() }
        // getPurchasedTicketsV2 later sends every pending ticket to the server and clears the
        // store once the server accepts them.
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
        // The returned ticket mirrors the stored values, so the caller sees the same validity the
        // server will later receive.
        val activatedTicket = myTicket.copy(usedQuota = 1, activationFrom = ISO8601Formatter.parse(validFrom), validFrom = validFrom, validTo = validTo)
        return Pair(activatedTicket, null)
    }

    /**
     * Returns SessionToken for the currently logged in user.
     */
    fun getAccessToken(): String? {
        // Reads the provider directly instead of through loginParameters; both give the same
        // stored value.
        val loginParameters = tokenOfflineProvider.readLoginParameters()
        return loginParameters?.accessToken
    }

    /**
     * Updates the user session and provides the accessToken to the TicketManager, enabling further http-calls with authentication
     */
    fun login(
        token: String,
        expiresIn: Long) {
        // An empty token clears the cache and stored tickets and returns without saving anything.
        // The previously saved login parameters stay in place.
        if (token.isEmpty()) {
            Cache.clear()
            TicketStorage.clearTickets()
            return
        }
        val currentAccessToken = tokenOfflineProvider.readLoginParameters()?.accessToken

        // When a token is already stored, the sub claims of the old and new tokens are compared. A
        // different subject, or a token that JWT.parse rejects, leads to the catch below.
        try {
            if (currentAccessToken != null) {
                val currentJwtSubject = JWT.parse(currentAccessToken).payload.sub
                val newJwtSubject = JWT.parse(token).payload.sub
                if (currentJwtSubject != newJwtSubject) {
                    throw Exception("Different user has logged in.")
                }
            }
        } catch (t: Throwable) {
            // Cached data and stored tickets of the previous session are cleared, so one user's
            // tickets are not shown to another. The new parameters are saved in every case.
            logger.error(t) { "Login: clearing cached data" }
            Cache.clear()
            TicketStorage.clearTickets()
        }

        val loginParameters = LoginParameters(token, expiresIn)
        // Saving replaces the stored parameters, so every later loginParameters read uses this
        // token.
        tokenOfflineProvider.saveLoginParameters(loginParameters)
    }

    /**
     * Resets the user session provided by login.
     */
    fun logout() {
        // Tickets and cache are cleared before the token is deleted. Guest orders and pending
        // activations are removed as far as clearTickets covers them.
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
        // Wraps the shared companion cart that every instance uses.
        return LibResult(
            value = currentShoppingCart,
            error = null
        ).apply {
            setValueSerializer(ShoppingCart.serializer())
        }
    }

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
        // Login is checked before the backend. Both failures use LibResult.fromError with the
        // error code only.
        val lp = loginParameters ?: return LibResult.fromError(TicketingErrorCodes.NotLoggedIn)
        val backend = shopBackend ?: return LibResult.fromError(TicketingErrorCodes.BackendNotConfigured)
        val shopNetworkProvider = DefaultShopNetworkProvider(backend)

        // Whitespace around the code is trimmed before it is sent.
        val (voucher, error) = shopNetworkProvider.checkVoucherStatus(
            voucherCode.trim(),
            lp.accessToken
        )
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
        if (checkVoucherResult.isError) {
            return checkVoucherResult
        }

        //No error, so we can assume value is filled
        val checkResultAsVoucher = checkVoucherResult.value ?: return LibResult.fromError(
            TicketingErrorCodes.InternalError)
        // Only an unredeemed voucher with a voucher number goes on the cart. Any other result
        // clears the cart's voucher, yet the check result is still returned as a success.
        if (!checkResultAsVoucher.redeemed && checkResultAsVoucher.voucherNumber != null) {
            // The given voucher is a valid voucher, so we can apply it
            currentShoppingCart.applyVoucher(checkResultAsVoucher)
        } else {
            // The given voucher code was a redeemed voucher or completely invalid
            currentShoppingCart.applyVoucher(null) //-> Reset the voucher
        }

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
        // Guest orders need the shop backend and, unlike every other purchase, no login. A
        // logged-in user gets NotLoggedOutForGuestOrder.
        val backend = shopBackend ?: return LibResult.fromError(TicketingErrorCodes.BackendNotConfigured)
        if (loginParameters != null) return LibResult.fromError(TicketingErrorCodes.NotLoggedOutForGuestOrder)
        // This requires a validated product: isPurchasable must pass and mainTicketDetail must be
        // set, which validateProduct provides.
        if (!isPurchasable(product).isValid || product.mainTicketDetail == null) return LibResult.fromError(
            TicketingErrorCodes.ProductNotPurchasable, "This product is not purchasable"
        )
        val shopNetworkProvider = DefaultShopNetworkProvider(backend)

        // The order generator is chosen by the product's tariff.
        val generator = OrderGenerator.getGenerator(product.tariff)
        val order = generator.generateOrder(product)

        // The voucher argument is always null here. The booking provider and payment method are
        // passed through.
        val (response, error) = shopNetworkProvider.createGuestOrder(
            order,
            null,
            provider,
            paymentMethod
        )

        // Success depends only on a non-empty redirect URL. A response without one is treated as a
        // failure, and a null error then becomes InternalError.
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

        // The order is looked up by id alone; no token is sent.
        val (response, error) = shopNetworkProvider.validateGuestOrder(orderId)

        // A response counts only when it has payer details.
        if (response?.payerDetails != null) {
            logger.debug { "validateGuestOrder response: $response" }

            val passengerInfoOption = product.getProductOption<PassengerInfoProductOption>()
            // The ticket owner comes from the product's passenger info option when that is set,
            // otherwise from the backend's payer details. The booking person is always the
            // backend's payer.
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

        // Without a separate payer, a copy of the ticket owner is sent as payer.
        val submittedPayer = payer ?: ticketOwner.copy()

        val (response, error) = shopNetworkProvider.confirmGuestOrder(orderId, ticketOwner, submittedPayer)

        return when {
            error != null -> {
                LibResult.fromError(error)
            }
            response != null -> {
                val orders = response.orders
                var tickets: List<MyTicket> = emptyList()

                // For each confirmed order, non-empty QR codes are stored offline by detail id,
                // and the order is kept as a guest order. getPurchasedTicketsV2 later returns it
                // even without a login.
                if (!orders.isNullOrEmpty()) {
                    orders.forEach { order ->
                        order.tickets.forEach { t ->
                            t.details?.forEach { td ->
                                if (!td.qrCode.isNullOrEmpty()) {
                                    barcodeOfflineProvider.putBarcode(td.id.toString(), td.qrCode!!)
                                }
                            }
                        }
                        TicketStorage.addGuestOrder(order)
                    }

                    tickets = orders.toMyTickets()
                }

                // Every ticket gets its descriptions and terms before it is returned.
                tickets.forEach {
                    setUpAdditionalProductInfo(it)
                }

                // Guest confirmation never redirects, so the URL is empty and the backend's log
                // message is passed on.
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

    /**
     * Orders every non-artificial cart item in one request with the cart's voucher and the PayPal
     * request id. A lost or failed request is checked against the user's active and future
     * purchases to find out whether the order was placed anyway.
     */
    suspend fun purchaseShoppingCart(payPalRequestId: String): LibResult<CreateOrderRequestResult> {
        val loginParameters = loginParameters ?: return LibResult(error = TicketingError(
            TicketingErrorCodes.NotLoggedIn.code, "")
        )
        val shopBackend =
            shopBackend ?: return LibResult(
                error = TicketingError(
                    TicketingErrorCodes.BackendNotConfigured.code,
                    "ShopBackend not configured"
                )
            )

        // An empty cart gives a successful empty result without any network call.
        if (currentShoppingCart.isEmpty()) {
            return LibResult(value = CreateOrderRequestResult(emptyList(), "", null)).also { it.valueSerializer = CreateOrderRequestResult.serializer() }
        }

        logger.debug("ShoppingCart") { "Purchasing shopping cart" }

        val shopProvider = DefaultShopNetworkProvider(shopBackend)
        // Artificial items, the charge items added by adjustMultiUnitShoppingCartItems, are not
        // turned into orders. Each real item gets an order from the generator for its tariff.
        val orders = currentShoppingCart.shoppingCartItems.filterNot { it.isArtificial }.map {
            OrderGenerator.getGenerator(it.product.tariff).generateOrder(
                it.product
            )
        }
        // The cart voucher may be null. The access token authenticates the order.
        val (orderResult, ce) = shopProvider.createOrders(
            orders,
            currentShoppingCart.voucher,
            payPalRequestId,
            loginParameters.accessToken,
        )

        val newTickets: List<MyTicket>
        val redirectUrl: String
        val logMessage: LogMessage?

        if (orderResult != null) {
            logger.debug { "Create order response: $orderResult" }

            // A missing order list counts as empty and a missing redirect URL as "".
            val orderResults = orderResult.orders ?: emptyList()
            redirectUrl = orderResult.redirectUrl ?: ""
            logMessage = orderResult.logMessage

            // Three outcomes: a redirect URL means payment goes on elsewhere, and the cart and
            // tickets are left alone. No URL with orders means the purchase is complete: the cart
            // is cleared, barcodes are stored and tickets are built. No URL and no orders give an
            // empty ticket list and keep the cart.
            if (redirectUrl.isEmpty() && orderResults.isNotEmpty()) {
                currentShoppingCart.clearShoppingCart()

                orderResults.forEach { orderResult ->
                    orderResult.tickets.forEach { ticketResult ->
                        ticketResult.details?.forEach { ticketDetailResult ->
                            ticketDetailResult.qrCode?.takeIf { it.isNotEmpty() }?.let {
                                barcodeOfflineProvider.putBarcode(ticketDetailResult.id.toString(), it)
                            }
                        }
                    }
                }
                // Tickets are built from the returned orders and get descriptions and terms before
                // they are returned.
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

                // The time masks of Active and Future are added together, and so are all
                // TicketFilter values, to ask for every ticket type valid now or later. The reload
                // is forced so the server does not answer from its cache.
                val timeFilters = TimeFilter.Active.value + TimeFilter.Future.value
                val ticketsFilters = TicketFilter.all.fold(0) { acc, ticketFilter -> acc + ticketFilter.value }
                val provider = DefaultShopNetworkProvider(shopBackend)
                val purchasedTicketsV2 = provider.requestPurchasedTicketsV2(null, null, null, null, timeFilters, ticketsFilters, loginParameters.accessToken, true)

                if (!purchasedTicketsV2.orderResults.isNullOrEmpty()) {
                    // Only the first non-artificial cart item is checked. Other items in the cart
                    // do not decide the match.
                    val product = currentShoppingCart.shoppingCartItems.firstOrNull { !it.isArtificial }?.product
                    if (product != null) {
                        // The order is built again only to get the ticketId, the dateTime and the
                        // purchaser to compare with. The holder is "FirstName LastName" from
                        // purchaseUser, with a missing part as "". An empty or missing
                        // purchaseUser gives null, and then any holder matches.
                        val order = OrderGenerator.getGenerator(product.tariff).generateOrder(product)
                        val ticketId = order.ticketId
                        val dateTime = order.dateTime
                        val holder = order.purchaseUser?.takeIf { it.isNotEmpty() }?.let { "${it["FirstName"] ?: ""} ${it["LastName"] ?: ""}" }
                        // A found order needs a ticket with the same ticketId and a detail whose
                        // validFrom equals the order's dateTime string, with the holder matching
                        // when known. details is asserted non-null for tickets with that ticketId.
                        val foundOrder = purchasedTicketsV2.orderResults.firstOrNull { order ->
                            order.tickets.any { ticket ->
                                ticket.ticketId == ticketId && ticket.details!!.any { details ->
                                    details.validFrom == dateTime && (holder == null || details.holder == holder)
                                }
                            }
                        }
                        // A match is treated like a completed purchase: the cart is cleared,
                        // barcodes are stored and the tickets are returned without a redirect.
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
            // Without a match, the original error is returned, or InternalError when there was
            // none.
            return LibResult(error = ce ?: TicketingError(TicketingErrorCodes.InternalError.code, ""))
        }
    }

    open suspend fun addProductToShoppingCart(
        product: Product,
        groupId: String?
    ): LibResult<Boolean> {

        // The product must have passed validateProduct: isPurchasable must hold and
        // mainTicketDetail must be set.
        val isPurchasable = isPurchasable(product)

        if (!isPurchasable.isValid || product.mainTicketDetail == null) {
            return LibResult(
                error = TicketingError(
                    TicketingErrorCodes.ProductNotPurchasable.code,
                    "This product is not purchasable"
                )
            )
        }

        // The item id is the current time in seconds since 1970, with quantity 1. groupId ties
        // items together for removal.
        val item =
            ShoppingCartItem(DateTime().secondsSince1970, groupId, 1, product)
        currentShoppingCart.addToShoppingCart(item)
        // Prices and charge items are recalculated right after each addition. The adjustment's
        // error is not returned; the result is true once the item is in the cart.
        adjustShoppingCartItems()
        return LibResult(value = true).also { it.valueSerializer = Boolean.serializer() }
    }

    open fun clearShoppingCart() {
        currentShoppingCart.clearShoppingCart()
    }

    open fun clearVoucher() {
        currentShoppingCart.applyVoucher(null)
    }

    open suspend fun removeItemsFromShoppingCart(items: List<ShoppingCartItem>) {
        // When any given item is artificial, nothing in the list is removed.
        if (items.any { it.isArtificial }) {
            return
        }

        for (item in items) {
            // After each removal, every remaining item with the same non-null groupId is removed
            // too. Items without a group remove only themselves.
            currentShoppingCart.removeItem(item)

            // Also remove the items that share this item's group.
            val linkedItems = currentShoppingCart.shoppingCartItems.filter {
                it.groupId != null && it.groupId == item.groupId
            }

            linkedItems.forEach {
                currentShoppingCart.removeItem(it)
            }
        }

        // Prices are recalculated only when items remain. An emptied cart is left as it is.
        if (currentShoppingCart.shoppingCartItems.isNotEmpty()) {
            adjustShoppingCartItems()
        }
    }

    open fun removeItemFromShoppingCartWithCallback(item: ShoppingCartItem, callback: (TicketingError?) -> Unit) {
        // Runs on a new MainScope. The callback always gets null on the main dispatcher, because
        // removeItemFromShoppingCart reports no error.
        MainScope().launch {
            removeItemFromShoppingCart(item)
            withContext(Dispatchers.Main) {
                callback(null)
            }
        }
    }

    /**
     * Removes the item and all other items of the same group from the cart.
     * Artificial items are ignored.
     */
    open suspend fun removeItemFromShoppingCart(item: ShoppingCartItem) {
        if (item.isArtificial) {
            return
        }
        // Items of the same non-null group are removed after the item itself.
        currentShoppingCart.removeItem(item)
        currentShoppingCart.shoppingCartItems
            .filter { it.groupId != null && it.groupId == item.groupId }
            .forEach { currentShoppingCart.removeItem(it) }
        // As with the list version, prices are recalculated only when something is left.
        if (currentShoppingCart.shoppingCartItems.isNotEmpty()) {
            adjustShoppingCartItems()
        }
    }

    /**
     * Adjustment needs a login, because both steps query the user's purchased tickets or quota.
     * Multi-trip pricing runs before the multi-unit charge items, and the first error stops the
     * run before the total price is updated.
     */
    protected open suspend fun adjustShoppingCartItems(): TicketingError? {
        if (loginParameters == null) {
            return null
        }
        adjustMultiTripShoppingCartItems()?.let { return it }
        adjustMultiUnitShoppingCartItems()?.let { return it }

        currentShoppingCart.updateTotalPrice()
        return null
    }

    /**
     * Downloads the pdf invoice of the given order.
     */
    open suspend fun downloadPdfInvoice(orderId: Long): LibResult<String> {
        val loginParameters = loginParameters
        val shopBackend = shopBackend
        if (loginParameters == null) {
            return LibResult(null, TicketingError(TicketingErrorCodes.NotLoggedIn.code, ""), null)
        }
        if (shopBackend == null) {
            return LibResult(
                null,
                TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "ShopBackend not configured"),
                null
            )
        }
        // The invoice is fetched with the token of the checked login.
        val (invoice, error) = DefaultShopNetworkProvider(shopBackend)
            .requestPdfInvoice(orderId, loginParameters.accessToken)
        return when {
            // An error wins, then a non-null invoice string. A call with neither gives
            // InternalError.
            error != null -> LibResult(null, error, null)
            invoice != null -> LibResult(invoice, null, null).also { it.valueSerializer = String.serializer() }
            else -> LibResult(null, TicketingError(TicketingErrorCodes.InternalError.code, ""), null)
        }
    }

    // Replaces the artificial cart items by charging items for the units of the
    // multi unit tickets in the cart that the known quota does not cover.
    private suspend fun adjustMultiUnitShoppingCartItems(): TicketingError? {
        // Quota info is fetched only with a login. shopBackend is asserted non-null, so this step
        // requires a configured shop backend.
        val knownQuotaTicketInfoResult = if (loginParameters != null)
            DefaultShopNetworkProvider(shopBackend!!)
                .requestQuotaTicketInfo(loginParameters!!.accessToken)
        else null
        // A quota request error ends the step before the cart is changed. Otherwise the known
        // credit is summed per basicTicketId: for example, infos (X, 3), (X, 2) and (Y, 1) give
        // {X: 5, Y: 1}. Without a login the map is empty.
        if (knownQuotaTicketInfoResult?.second != null)
            return knownQuotaTicketInfoResult.second!!

        // Quota credit per basicTicketId as known by the server
        val knownQuotaTicketInfo =
            knownQuotaTicketInfoResult
                ?.first
                ?.groupingBy { qti -> qti.basicTicketId }
                ?.let{ tis -> tis.aggregate<QuotaTicketInfo, String, Int> { _, current, element, first ->
                    (current ?: 0) + element.quotaCredit
                } }
                ?: mapOf<String, Int>()


        // remove all artificial items from the current shopping cart
        currentShoppingCart.apply {
            // Earlier charge items are removed first, so they are rebuilt from scratch on every
            // adjustment instead of piling up.
            shoppingCartItems.filter { it.isArtificial }.forEach { removeItem(it) }
        }

        // units needed per basic ticket identifier of the multi unit items in the cart
        val currentQuota = currentShoppingCart.shoppingCartItems
            .filter { item ->
                (item.product.totalCredit.takeIf { it > 1 }
                    ?: item.product!!.mainTicketDetail?.properties?.totalUnits
                    ?: 1) > 1
            }
            .filter { it.product.mainTicketDetail?.timeValidity == "MULTIUNITS" }
            .map {
                // Only items with more than one unit (totalCredit above 1, else totalUnits, else
                // 1) and MULTIUNITS validity count. The key joins the sorted, distinct product ids
                // of the active child's default and option products with "#", so defaults [B, A]
                // with options [A] give "A#B". Without any such id, the product's efaId is the
                // key.
                val basicTicketIdentifier = it.product.activeChildProduct?.ticketDetail?.properties?.tariffProductDefault
                    ?.union(
                        it.product.activeChildProduct?.ticketDetail?.properties?.tariffProductOption
                            ?: emptyList()
                    )

                    ?.map {
                        it.productId
                    }
                    ?.sorted()
                    ?.distinct()
                    ?.takeIf {
                        it.isNotEmpty()
                    }
                    ?.joinToString(separator = "#")
                    ?: it.product.efaId
                // Each item adds its active child's numberOfUnits, or 0 when that is missing.
                Pair(
                    basicTicketIdentifier,
                    it.product.activeChildProduct?.ticketDetail?.properties?.numberOfUnits ?: 0
                )
            }
            .groupBy { it.first }
            .mapValues {
                // Units are summed per key: two items of 4 and 6 units under "A#B" give 10.
                it.value.fold(0) { acc, i -> acc + i.second }
            }

        // For each key, the cart is searched for a product whose charging ticket id, as a string,
        // occurs inside the key. That product supplies the charge item's data.
        currentQuota.forEach { currentQuota ->

            val exampleProductForBasicTicket = currentShoppingCart.shoppingCartItems.map {
                it.product
            }.firstOrNull {
                currentQuota.key.contains(
                    it.activeChildProduct?.quotaPurchaseInfo?.chargingTicketId.toString()
                )
            }
            // Without such a product the step ends with InternalError. By then the old charge
            // items have already been removed from the cart.
            if (exampleProductForBasicTicket == null) {
                logger.error {
                    "Missing `exampleProductForBasicTicket` for tickets with basicTicketId: ${currentQuota.key}"
                }
                return TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "Missing `exampleProductForBasicTicket`"
                )
            }

            // Known units are the summed credit of each of the example product's default and
            // option product ids. Defaults [A] and options [B] with known {A: 5} give 5. The chain
            // of assertions requires the child, its ticket detail and properties.
            val knownUnits =
                (
                    exampleProductForBasicTicket!!.activeChildProduct!!.ticketDetail!!.properties!!.tariffProductDefault?.map {
                        knownQuotaTicketInfo[it.productId] ?: 0
                    } ?: emptyList()
                )
                    .plus(
                        (exampleProductForBasicTicket!!.activeChildProduct!!.ticketDetail!!.properties!!.tariffProductOption?.map {
                            knownQuotaTicketInfo[it.productId] ?: 0
                        } ?: emptyList())
                    )
                    .sum()

            // Needed units are cart units minus known credit. For example, 10 - 5 = 5; zero or
            // fewer adds no charge item.
            val neededUnits = currentQuota.value.toDouble() - knownUnits
            if (neededUnits > 0) {
                // The charge product uses the charging ticket id, name and details from
                // quotaPurchaseInfo and the per-charge price, and keeps the example product's
                // efaId and name in its child. Without quotaPurchaseInfo the step ends with
                // InternalError.
                val product = exampleProductForBasicTicket.activeChildProduct?.quotaPurchaseInfo?.let {
                    Product(
                        exampleProductForBasicTicket.tariff,
                        exampleProductForBasicTicket.tariffDisplay,
                        it.chargingTicketId,
                        name = it.chargingTicketName,
                        configurableOptions = emptyList(),
                        customRequiredOptions = emptyList(),
                        customOptionalOptions = emptyList(),
                        childProducts = emptyList(),
                        totalCredit = exampleProductForBasicTicket.totalCredit,
                        mainTicketDetail = it.chargingTicketDetails,
                        activeChildProduct = ChildProduct(
                            efaId = exampleProductForBasicTicket.efaId,
                            name = exampleProductForBasicTicket.name,
                            price = it.pricePerCharge,
                            ticketDetail = it.chargingTicketDetails
                        )
                    )
                } ?: return TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "ActiveChildProduct or QuotaTicket information missing"
                )

                // The quantity is the needed units divided by the units per charge (totalCredit
                // above 1, else totalUnits, else 1), rounded up. For example, 5 needed with
                // totalCredit 4 gives ceil(1.25) = 2.
                val quantity: Int =
                    ceil(
                        neededUnits /
                            (
                                exampleProductForBasicTicket.totalCredit
                                    .takeIf { it > 1 }
                                    ?: exampleProductForBasicTicket!!.mainTicketDetail?.properties?.totalUnits
                                    ?: 1
                                )
                    ).toInt()

                // The id is the current seconds plus one. isArtificial keeps the item out of
                // orders and out of user removal.
                val shoppingCartItem = ShoppingCartItem(
                    id = DateTime().secondsSince1970 + 1,
                    quantity = quantity,
                    product = product,
                    isArtificial = true
                )

                currentShoppingCart.addToShoppingCart(shoppingCartItem)
            }
        }
        return null
    }

    suspend fun getProductFromMyTicket(myTicket: MyTicket): LibResult<Product> {
        // The list error is ignored. Only a null or empty list stops the call, with InternalError.
        val (productList, _) = internalGetProductList()

        if (productList.isNullOrEmpty()) {
            return LibResult(
                null,
                TicketingError(TicketingErrorCodes.InternalError.code, "Product list is not available"),
                null
            )
        }

        // Like the other tariff lookups, the last validator whose key equals the ticket's tariff,
        // ignoring case, is used.
        val validator = tariffValidators.findLast { myTicket.tariff.equals(other = it.tariffKey, ignoreCase = true) }
            ?: return LibResult(
                null,
                TicketingError.productDataFormError(
                    ProductDataFormErrorCodes.NotValidTariff.code,
                    "Tariff is not valid or available"
                ),
                null
            )

        val productDataForm = DefaultProductDataForm(
            tariff = myTicket.tariff,
            efaId = myTicket.ticketId
        )

        // The ticket's id must map to a directly purchasable catalogue product, or
        // NotDirectlyPurchasableProduct is returned. The found product itself is not used
        // afterwards.
        val originalProduct = getOriginalProduct(
            productDataForm = productDataForm,
            productList = productList,
            isDirectPurchase = true
        ) ?: return LibResult(
            null,
            TicketingError(TicketingErrorCodes.NotDirectlyPurchasableProduct.code, ""),
            null
        )

        // The validator builds the new product from the ticket and the full list, using efa.
        val (p, e) = validator.repurchaseProductFromMyTicket(
            myTicket = myTicket,
            originalProductList = productList,
            efaBackend = efa,
        )

        val product = p
        val pe = e

        return if (pe != null) {
            LibResult(null, pe, null)
        } else if (product != null) {
            LibResult<Product>(product, null, null).apply {
                valueSerializer = Product.serializer()
            }
        } else {
            LibResult(
                null,
                TicketingError(TicketingErrorCodes.InternalError.code, ""),
                null
            )
        }
    }

    /**
     * Prices multi-trip cart items against the quota the user already has in active tickets. Both
     * assertions rely on adjustShoppingCartItems having checked the login; a missing shop backend
     * throws.
     */
    private suspend fun adjustMultiTripShoppingCartItems(): TicketingError? {
        val productProvider = DefaultShopNetworkProvider(shopBackend!!)
        // Time mask 1 asks for active tickets, as in getPurchasedTicketsV2. The reload flag is
        // false, so a cached server answer may be used.
        val result = productProvider.requestPurchasedTicketsV2(
            null,
            null,
            null,
            null,
            1,
            1,
            loginParameters!!.accessToken,
            false
        )

        val allTickets = result.orderResults
        val networkError = result.error

        // The map is remaining units per ticket key. It is cleared and rebuilt for every
        // multi-trip item.
        val adjustedChildrenMap = mutableMapOf<String, Int>()
        for (item in currentShoppingCart.shoppingCartItems) {
            // The units per item are totalCredit when above 1, else totalUnits, else 1. Only items
            // above 1 without MULTIUNITS validity are priced here.
            val units = if (item.product.totalCredit > 1) {
                item.product.totalCredit
            } else {
                item.product.mainTicketDetail?.properties?.totalUnits ?: 1
            }

            // only multi-trip products without MULTIUNITS validity are adjusted
            if (units > 1 && "MULTIUNITS" != item.product.mainTicketDetail?.timeValidity) {
                adjustedChildrenMap.clear()

                // The item's validity condition decides how ticket ids are grouped. Each use of
                // the item costs numberOfUnits, 1 by default.
                val areaMaster = item.product.mainTicketDetail?.properties?.validityCondition
                val cost = item.product.mainTicketDetail?.properties?.numberOfUnits ?: 1

                if (allTickets != null) {
                    // Tickets with ticketId "storno" are left out of the count.
                    val ticketIds = allTickets.flatMap { it.tickets }.filter { it.ticketId != "storno" }

                    for (ticket in ticketIds) {
                        // The key is the ticketId, replaced by the first id of the condition's
                        // list when the ticket is listed there. For PRICELEVEL_AND_RELATION it is
                        // "ticketId;areaNumber" instead, for example "T1;7". That case asserts the
                        // first detail and its areaNumber.
                        var efaId = ticket.ticketId!!

                        areaMaster?.ticketIds?.let {
                            if (it.isNotEmpty() && it.contains(ticket.ticketId)) {
                                efaId = it[0]
                            }
                        }

                        if (areaMaster != null && areaMaster.type == "PRICELEVEL_AND_RELATION") {
                            efaId = "${ticket.ticketId};${ticket.details!![0].areaNumber!!}"
                        }

                        // sum up the remaining quota per ticket id
                        if (adjustedChildrenMap.containsKey(efaId)) {
                            // Remaining units add up per key: tickets with allowed 10 / used 4 and
                            // allowed 5 / used 5 give 6 + 0 = 6. Both quota fields are asserted
                            // non-null.
                            adjustedChildrenMap[efaId] = adjustedChildrenMap[efaId]!! + (ticket.allowedQuota!! - ticket.usedQuota!!)
                        } else {
                            adjustedChildrenMap[efaId] = ticket.allowedQuota!! - ticket.usedQuota!!
                        }
                    }
                }

                // Earlier multi-trip cart items under the same key use up quota first. The loop
                // stops at the current item, so each item sees only the items before it.
                for (position in currentShoppingCart.shoppingCartItems) {
                    val positionUnits = if (position.product.totalCredit > 1) {
                        position.product.totalCredit
                    } else {
                        position.product.mainTicketDetail?.properties?.totalUnits ?: 1
                    }
                    if (positionUnits <= 1 || "MULTIUNITS" == position.product.mainTicketDetail?.timeValidity) {
                        continue
                    }

                    // Identity comparison is used, so an equal but separate item earlier in the
                    // cart does not end the loop.
                    if (position === item) {
                        // only items before the current one are counted
                        break
                    }
                    // Earlier items are keyed the same way as owned tickets, but from their active
                    // child's efaId and areaNumber, which must be non-null.
                    var efaId = position.product.activeChildProduct!!.efaId
                    if (areaMaster != null) {
                        areaMaster.ticketIds.let {
                            if (it != null && it.isNotEmpty()) {
                                if (it.contains(position.product.activeChildProduct!!.efaId)) {
                                    efaId = it[0]
                                }
                            }
                        }
                    }
                    if (areaMaster != null && areaMaster.type == "PRICELEVEL_AND_RELATION") {
                        efaId = "${position.product.activeChildProduct!!.efaId};${position.product.activeChildProduct!!.areaNumber!!}"
                    }
                    val currentMargin = if (adjustedChildrenMap.containsKey(efaId)) {
                        adjustedChildrenMap[efaId]!!
                    } else {
                        0
                    }
                    // A margin of 0 (no quota, or used up) treats the earlier item as a fresh
                    // purchase: units 10 and cost 1 leave 9. A non-zero margin only loses the
                    // cost, so 6 becomes 5.
                    if (currentMargin == 0) {
                        adjustedChildrenMap[efaId] = positionUnits - cost
                    } else {
                        adjustedChildrenMap[efaId] = adjustedChildrenMap[efaId]!! - cost
                    }
                }

                // When the condition lists ticket ids, the first id is the shared key and the
                // per-child branch below is skipped. The child always gets remainingQuota set to
                // the margin.
                if (areaMaster != null) {
                    val list = areaMaster.ticketIds
                    if (list != null && list.isNotEmpty()) {
                        val shorterId = list[0]

                        var margin = 0 + if (adjustedChildrenMap.containsKey(shorterId)) {
                            adjustedChildrenMap[shorterId]!!
                        } else {
                            0
                        }

                        item.product.activeChildProduct!!.remainingQuota = margin

                        // Enough margin makes this use free (price 0.0). Otherwise the child costs
                        // the full gross price, and the key is reset to units minus cost, so later
                        // items draw on the newly bought units. For example, margin 0, units 10
                        // and cost 1 give the gross price and leave 9.
                        if (margin >= cost) {
                            item.product.activeChildProduct!!.price = Price(price = 0.0)
                        } else {
                            item.product.activeChildProduct!!.price = Price(price = item.product.mainTicketDetail!!.priceBrutto)
                            adjustedChildrenMap[shorterId] = units - cost
                        }
                        continue
                    }
                }

                // Without a listed condition the child's own efaId is the key, with ";areaNumber"
                // added for PRICELEVEL_AND_RELATION.
                var childEfaId: String = item.product.activeChildProduct!!.efaId
                if (areaMaster != null && areaMaster.type == "PRICELEVEL_AND_RELATION") {
                    childEfaId = "${item.product.activeChildProduct!!.efaId};${item.product.activeChildProduct!!.areaNumber!!}"
                }

                // Same rule as above, but remainingQuota is set only in the free case. A key with
                // no quota or earlier item gets remainingQuota -1 and keeps its current price.
                if (adjustedChildrenMap.containsKey(childEfaId)) {
                    val margin = adjustedChildrenMap[childEfaId]!!
                    if (margin >= cost) {
                        item.product.activeChildProduct!!.remainingQuota = margin
                        item.product.activeChildProduct!!.price = Price(price = 0.0)
                    } else {
                        item.product.activeChildProduct!!.price = Price(price = item.product.mainTicketDetail!!.priceBrutto)
                        adjustedChildrenMap[childEfaId] = units - cost
                    }
                } else {
                    item.product.activeChildProduct!!.remainingQuota = -1
                }
            }
        }

        return null
    }

    suspend fun isFromTripResultPurchasable(productDataForm: ProductDataForm): Boolean {
        // Trip-result products are matched as non-direct purchases against the trip-results list.
        // A failed load counts as an empty list and gives false.
        val list = internalGetTripResultsProductList().first ?: emptyList<Product>()
        val originalProduct = getOriginalProduct(productDataForm, list, false) ?: return false

        // A product with an area restriction needs the same restriction on the form, ignoring
        // case. A form without one then fails.
        if (originalProduct.areaRestriction != null &&
            !originalProduct.areaRestriction.equals(productDataForm.areaRestriction, ignoreCase = true)) {
            return false
        }

        return true
    }

    /**
     * Checks whether a product can be directly purchased by the user
     */
    suspend fun isDirectlyPurchasable(productDataForm: ProductDataForm): Boolean =
        getOriginalProduct(productDataForm, internalGetProductList().first ?: emptyList<Product>(), true) != null


    /**
     * Validates a [ProductDataForm] with the tariff validator matching its tariff.
     * @param productDataForm the form to validate
     * @return on success the validated Product, on failure an [TicketingError].
     */
    suspend fun validateProductDataForm(productDataForm: ProductDataForm): LibResult<Product> {
        // Without the trip-results list, the form is rejected as TicketDetailsNotAvailable, before
        // any validator lookup.
        val productFilter = internalGetTripResultsProductList().first ?: return LibResult.error(
            TicketingError(code = TicketingErrorCodes.TicketDetailsNotAvailable.code, message = "Missing na.json")
        )

        val validator: TariffValidator = tariffValidators.findLast {
            it.tariffKey.equals(productDataForm.tariff, ignoreCase = true)
        } ?: return LibResult.error(TicketingError.productDataFormError(
            ProductDataFormErrorCodes.NotValidTariff.code,
            "Tariff is not valid or available",
        ))

        // The validator gets the trip-results list as filter, descriptions from the direct list
        // keyed by child efaId, and efa, so efaBackend must be set.
        val (updatedProduct, error) = validator
            .validateProductDataForm(
                productDataForm,
                productFilter,
                getProductDescriptionsFromDirectProductList(),
                efa)

        return when {
            error != null -> LibResult.error(error)
            updatedProduct != null -> LibResult.success(updatedProduct)
            else -> LibResult.error(TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                message = ""))
        }
    }

    /**
     * Maps every child product's efaId to its descriptions. When two products share a child id,
     * the later product's child wins. A failed list load gives an empty map.
     */
    private suspend fun getProductDescriptionsFromDirectProductList(): Map<String, ProductDescription> {
        val productFilter = internalGetProductList().first ?: emptyList<Product>()
        val outputMap = mutableMapOf<String, ProductDescription>()
        productFilter.forEach { product ->
            product.childProducts.forEach { childProduct ->
                outputMap[childProduct.efaId] = ProductDescription(
                    description = childProduct.description,
                    shortDescription = childProduct.shortDescription,
                    rawDescriptionMap = childProduct.rawDescriptionMap,
                    rawShortDescriptionMap = childProduct.rawShortDescriptionMap,
                )
            }
        }
        return outputMap
    }

    suspend fun sendCreateOrderResultPayload(payload: CreateOrderResultPayload): LibResult<List<MyTicket>> {
        val loginParameters = loginParameters
        val shopBackend = shopBackend
        if (loginParameters == null) {
            return LibResult.error(TicketingError(code = TicketingErrorCodes.NotLoggedIn.code, message = ""))
        }
        if (shopBackend == null) {
            return LibResult.error(TicketingError(code = TicketingErrorCodes.BackendNotConfigured.code, message = "ShopBackend not configured"))
        }

        val shopProvider = DefaultShopNetworkProvider(shopBackend = shopBackend)
        // The payload is sent with the user's token. The backend answers with the resulting
        // orders.
        val (orderResultList, error) = shopProvider.requestCreateOrderResult(payload, loginParameters.accessToken)
        return if (error == null) {
            LibResult.success(
                when {
                    // A null order list gives an empty success and keeps the cart. A non-empty
                    // list clears the cart, stores non-empty barcodes by detail id and returns
                    // tickets with descriptions and terms. An empty list returns an empty success
                    // at once.
                    orderResultList == null -> emptyList()
                    orderResultList.isNotEmpty() -> {
                        currentShoppingCart.clearShoppingCart()

                        orderResultList.forEach { orderResult ->
                            orderResult.tickets.forEach { orderResultTicket ->
                                // put the ticket barcodes into the offline provider
                                orderResultTicket.details?.forEach { ticketDetail ->
                                    if (!ticketDetail.qrCode.isNullOrEmpty()) {
                                        barcodeOfflineProvider.putBarcode(
                                            ticketId = ticketDetail.id.toString(),
                                            barcode = ticketDetail.qrCode!!
                                        )
                                    }
                                }
                            }
                        }

                        orderResultList.toMyTickets().also { myTickets ->
                            myTickets.forEach { myTicket ->
                                setUpAdditionalProductInfo(myTicket)
                            }
                        }
                    }
                    else -> {
                        return LibResult.success(emptyList())
                    }
                }
            )
        } else {
            LibResult.error(error = error)
        }
    }

    /**
     * sends a CreateCiBoOrderPayload to the shop-backend
     */
    suspend fun sendCreateCiBoOrderPayload(payload: CreateCiBoOrderPayload): LibResult<CreateCiBoOrderResult> {
        val authParams =
            loginParameters ?: return LibResult(
                error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )
        val backend =
            shopBackend ?: return LibResult(
                error = TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "")
            )
        var passedPayload: CreateCiBoOrderPayload = payload
        // A voucher is checked through checkVoucher, which checks login and backend again. Any
        // error ends the call before the order is sent.
        payload.voucher?.let { voucherCode ->
            val voucherCheck = checkVoucher(voucherCode)
            if (voucherCheck.isError) {
                return LibResult(error = voucherCheck.error!!)
            }
            val voucher = voucherCheck.value ?: return LibResult(
                error = TicketingError(TicketingErrorCodes.InternalError.code, "")
            )
            // a voucher that does not fit the ordered passengers is dropped from the payload
            when (voucher.type) {
                CiBoVoucher -> {
                    // nothing to do
                }

                CiBoAdultVoucher -> {
                    // A missing count counts as 0. For example, an adult voucher with numAdults
                    // null is dropped and the order still goes out without it.
                    if ((passedPayload.numAdults ?: 0) == 0) {
                        logger.error { "Adult voucher ${voucher.type} used without adults: $passedPayload" }
                        passedPayload = passedPayload.copy(voucher = null)
                    }
                }

                CiBoBicycleVoucher -> {
                    if ((passedPayload.numBikes ?: 0) == 0) {
                        logger.error { "Bicycle voucher used without bikes: $passedPayload" }
                        passedPayload = passedPayload.copy(voucher = null)
                    }
                }

                CiBoChildVoucher -> {
                    if ((passedPayload.numChildren ?: 0) == 0) {
                        logger.error { "Child voucher used without children: $passedPayload" }
                        passedPayload = passedPayload.copy(voucher = null)
                    }
                }

                else -> {
                    logger.error { "Unsupported voucher type: ${voucher.type}" }
                    passedPayload = passedPayload.copy(voucher = null)
                }
            }
        }
        // The payload sent may differ from the one given only by the removed voucher.
        val (response, error) = DefaultShopNetworkProvider(backend).requestCreateCiBoOrder(
            payload = passedPayload,
            authKey = authParams.accessToken,
        )
        return when {
            error != null -> {
                LibResult(error = error)
            }

            response != null -> {
                // The numeric order id is turned into a string for the result. The redirect URL is
                // passed as received.
                val orderId = response.orderId
                val redirectionUrl = response.redirectUrl
                LibResult(
                    value = CreateCiBoOrderResult(
                        orderId = orderId.toString(),
                        redirectUrl = redirectionUrl
                    )
                ).apply {
                    setValueSerializer(CreateCiBoOrderResult.serializer())
                }
            }

            else -> {
                LibResult(
                    error = TicketingError(TicketingErrorCodes.InternalError.code, "")
                )
            }
        }
    }

    /**
     * can only be used if user is properly logged in
     */
    suspend fun getSubscriptionContractEnd(ticketClass: String): LibResult<DateTime> {
        val authParams: LoginParameters? = loginParameters
        val shopBackendConfigured = shopBackend
        if (authParams == null) {
            return LibResult(
                error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )
        }
        if (shopBackendConfigured == null) {
            return LibResult(
                error = TicketingError(
                    TicketingErrorCodes.BackendNotConfigured.code,
                    "ShopBackend not configured",
                )
            )
        }
        logger.debug("getSubscriptionContractEnd") { "ticketClass: $ticketClass" }
        // The contract end is asked for the given ticket class with the user's token.
        val (contractEndDate, error) =
            DefaultShopNetworkProvider(shopBackendConfigured).requestSubscriptionContractEnd(
                ticketClass = ticketClass,
                authKey = authParams.accessToken
            )
        if (contractEndDate != null) {
            logger.debug { "contract end: $contractEndDate" }
        }
        return when {
            error != null -> {
                LibResult(error = error)
            }

            // A returned date is passed on with the DateTime serializer. A call with neither date
            // nor error gives InternalError.
            contractEndDate != null -> {
                LibResult(value = contractEndDate).apply {
                    setValueSerializer(DateTime.serializer())
                }
            }

            else -> {
                LibResult(
                    error = TicketingError(TicketingErrorCodes.InternalError.code, "")
                )
            }
        }
    }

    suspend fun getSubscriptionInfo(ticketClass: String): LibResult<SubscriptionInfo> {
        val authParams: LoginParameters? = loginParameters
        val shopBackendConfigured = shopBackend
        if (authParams == null) {
            return LibResult(
                error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )
        }
        if (shopBackendConfigured == null) {
            return LibResult(
                error = TicketingError(
                    TicketingErrorCodes.BackendNotConfigured.code,
                    "ShopBackend not configured",
                )
            )
        }
        logger.debug("getSubscriptionInfo") { "ticketClass: $ticketClass" }
        // The subscription info is asked for the given ticket class with the user's token.
        val (subInfo, error) =
            DefaultShopNetworkProvider(shopBackendConfigured).requestSubscriptionInfo(
                ticketClass = ticketClass,
                authKey = authParams.accessToken,
            )
        return when {
            error != null -> {
                LibResult(
                    error = error
                )
            }

            subInfo != null -> {
                logger.debug { "subscription info: $subInfo" }
                // The backend's billingDate goes into the field billingData. The other two dates
                // are copied by name.
                LibResult(
                    value = SubscriptionInfo(
                        billingData = subInfo.billingDate,
                        terminationDate = subInfo.terminationDate,
                        barcodeGenerateDate = subInfo.barcodeGenerateDate
                    )
                ).apply {
                    setValueSerializer(SubscriptionInfo.serializer())
                }
            }

            else -> {
                LibResult(
                    error = TicketingError(TicketingErrorCodes.InternalError.code, "")
                )
            }
        }
    }

    suspend fun sendCancelSubscriptionRequest(ticketId: String): LibResult<Boolean> {
        val authParams: LoginParameters? = loginParameters
        val shopBackendConfigured = shopBackend
        if (authParams == null) {
            return LibResult(
                error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )
        }
        if (shopBackendConfigured == null) {
            return LibResult(
                error = TicketingError(
                    TicketingErrorCodes.BackendNotConfigured.code,
                    "ShopBackend not configured",
                )
            )
        }
        logger.debug(
            "sendCancelSubscriptionRequest"
        ) { "ticketId: $ticketId" }
        // Cancels by ticket id with the user's token.
        val (response, error) = DefaultShopNetworkProvider(shopBackendConfigured).cancelSubscription(
            ticketId = ticketId, authKey = authParams.accessToken
        )
        return when {
            error != null -> {
                LibResult(
                    error = error
                )
            }

            response != null -> {
                // The backend's success flag is the value, so a false answer is a successful
                // result holding false, not an error.
                LibResult(value = response.success).apply {
                    setValueSerializer(Boolean.serializer())
                }
            }

            else -> {
                LibResult(
                    error = TicketingError(TicketingErrorCodes.InternalError.code, "")
                )
            }
        }
    }

    suspend fun getCiBoTicketDetails(id: String): LibResult<CiBoTicketDetails> {
        val authParams: LoginParameters? = loginParameters
        if (authParams == null) {
            return LibResult(
                error = TicketingError(TicketingErrorCodes.NotLoggedIn.code, "")
            )
        }
        val backend = shopBackend
        if (backend == null) {
            return LibResult(
                error = TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "")
            )
        }

        // Surrounding whitespace is trimmed from the id before the request.
        val (details, error) = DefaultShopNetworkProvider(backend).requestCiBoTicketDetails(
            ticketId = id.trim(), authKey = authParams.accessToken
        )
        return when {
            error != null -> {
                LibResult(error = error)
            }

            details != null -> {
                LibResult(value = details).apply {
                    setValueSerializer(CiBoTicketDetails.serializer())
                }
            }

            else -> {
                LibResult(error = TicketingError(TicketingErrorCodes.InternalError.code, ""))
            }
        }
    }

    /**
     * Two network steps: efa gives the region ids for a relation or zone, then the GIS service
     * returns shapes for those ids. Only area features are kept.
     */
    public suspend fun getTariffRegionGisObjects(relationId: String?, zoneId: String?): LibResult<GisObjects> {
        val backend = efaBackend
            ?: return LibResult(null, TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "EfaBackend is not configured"), null)
        // Besides efaBackend, the GIS URL must be set on it. The result is never requested without
        // one.
        if (backend.tariffRegionGISUrl == null) {
            return LibResult(null, TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "TariffRegionGISBaseUrl is not configured"), null)
        }

        // A null zone is sent as "". An error is returned as is, and an empty id list gives a
        // result with neither value nor error.
        val idList = DefaultTicketingEfaNetworkProvider(efa).requestTariffRegions(relationId, zoneId.orEmpty()).let { (result, error) ->
            if (error != null) {
                return LibResult(null, error, null)
            }
            if (result.isNullOrEmpty()) {
                return LibResult(null, null, null)
            }
            return@let result
        }

        // The WFS payload is built from the region ids and sent to the configured GIS URL.
        val response = HTTP.GisModule.requestGisMapObjects(GisWFSRequest.generatePayLoad(idList), backend.tariffRegionGISUrl)
        // A failed request must hold an ErrorException, whose error is returned. Any other
        // exception type fails the cast.
        val requestError = if (response.isSuccess) null else (response.exceptionOrNull() as ErrorException).error
        if (requestError != null) {
            return LibResult(null, requestError, null)
        }

        val mapObject = response.getOrNull()?.mapObject
        val areas = ArrayList<GisArea>()
        mapObject?.features?.forEach {
            // Only features whose gisClass is "GisArea" become areas. The level is startNiveau
            // when above 0, else niveau: startNiveau 0 with niveau 3 gives 3. The name is the
            // first entry, or "".
            if (it.properties.gisClass == "GisArea") {
                areas.add(
                    GisArea(
                        it.properties.gisId,
                        it.properties.drawClass,
                        it.properties.sortKey,
                        it.properties.center,
                        if (it.properties.startNiveau > 0) it.properties.startNiveau else it.properties.niveau,
                        it.properties.zIndex,
                        it.properties.name.firstOrNull() ?: "",
                        it.geometry.coordinates,
                    )
                )
            }
        }
        val result = GisObjects(areas)
        // An empty area list is still a success.
        return LibResult(result, null, null).also {
            it.setValueSerializer(GisObjects.serializer())
        }
    }

    public suspend fun getCustomerInfo(): LibResult<CustomerInfo> {
        val loginParams = loginParameters
        val shopBackend = shopBackend
        if (loginParams == null) {
            return LibResult(null, TicketingError(TicketingErrorCodes.NotLoggedIn.code, ""), null)
        }
        if (shopBackend == null) {
            return LibResult(null, TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "ShopBackend not configured"), null)
        }

        val provider = DefaultShopNetworkProvider(shopBackend)
        // The customer data is read with the user's token.
        val (customer, error) = provider.requestCustomerInfos(loginParams.accessToken)
        val result: LibResult<CustomerInfo> = if (error != null) {
            LibResult(null, error, null)
        } else if (customer != null) {
            LibResult(customer, null, null).also {
                it.setValueSerializer(CustomerInfo.serializer())
            }
        } else {
            LibResult(null, TicketingError(TicketingErrorCodes.InternalError.code, ""), null)
        }
        return result
    }

    /**
     * Clears all cached data
     */
    public fun clearCache() {
        Cache.clear()
    }

    /**
     * Asks efa for the ticket details of the product's current choice. The flags leave out the
     * relation id, origin zone or price level from the request, and all default to including them.
     */
    protected open suspend fun internalRequestTicketDetails(
        product: Product,
        addRelationId: Boolean = true,
        addOriginZone: Boolean = true,
        addPriceLevel: Boolean = true,
    ): Pair<TicketDetail?, TicketingError?> {
        val dateTimeOption = product.getProductOption<DateTimeProductOption>()
        val originZoneIdOption = product.getProductOption<OriginZoneIdProductOption>()
        val priceLevelOption = product.getProductOption<PriceLevelProductionOption>()

        val provider = DefaultTicketingEfaNetworkProvider(efa)

        val tariff = product.tariff ?: ""
        // An active child product without an EFA id does not fall back to the product's id
        val productId = product.selectedChild?.efaId
                ?: product.activeChildProduct.let { if (it != null) it.efaId else product.efaId }
        // Without a chosen order date the current moment is used.
        val dateTime = dateTimeOption?.orderDateTime ?: DateTime()
        // The relation id is the active child's areaNumber, so it is null without an active child.
        val relId = if (addRelationId) product.activeChildProduct?.areaNumber else null
        // The origin zone is the last ";" part of the option's data: "12;345" gives "345", and
        // data without ";" is used whole.
        val originZone = if (addOriginZone) originZoneIdOption?.actualData?.split(";")?.lastOrNull() else null
        val priceLevel = if (addPriceLevel) priceLevelOption?.actualData?.value else null

        return provider.requestTicketDetails(
            tariff,
            productId,
            dateTime,
            relId,
            priceLevel,
            originZone,
        )
    }

    /**
     * refreshOptions decides whether the date and product number options are rewritten from the
     * fetched details. The valid-until option is updated in any case. A failed fetch leaves the
     * product unchanged and returns the error.
     */
    public open suspend fun refreshTicketDetails(product: Product, refreshOptions: Boolean): TicketingError? {
        val dateTimePO = product.getProductOption<DateTimeProductOption>()
        val validUntilPO = product.getProductOption<ValidUntilProductOption>()
        val productNumberPO = product.getProductOption<ProductNumberProductOption>()

        logger.debug { "requestTicketDetails()" }

        // All three request parts are included, so the details match the product's current
        // relation, zone and price level.
        val (ticketDetail, error) = internalRequestTicketDetails(
            product,
            true,
            true,
            true,
        )
        if (ticketDetail != null) {
            logger.debug { "Attaching ticket details to product" }
            // The detail goes on the product, and any active child is replaced by a copy with the
            // gross price and the same detail, which isPurchasable and the cart pricing read
            // later.
            product.mainTicketDetail = ticketDetail
            product.activeChildProduct?.let {
                logger.debug { "Attaching ticket details to activeChildProduct" }
                product.activeChildProduct = it.copy(
                    price = Price(ticketDetail.priceBrutto),
                    ticketDetail = ticketDetail
                )
            }

            if (refreshOptions && dateTimePO?.actualData != null) {
                logger.debug { "Refreshing date and time from ticket details" }
                refreshDateTimeFromTicketDetails(dateTimePO, ticketDetail)
            }

            // The product number is set only when the details carry a productId. Otherwise the
            // option keeps its value.
            if (refreshOptions && productNumberPO != null) {
                ticketDetail.properties.productId?.let {
                    productNumberPO.actualData = it
                }
            }

            validUntilPO?.let {
                refreshValidUntilFromTicketDetails(it, ticketDetail)
            }
            return null
        } else {
            logger.debug { "Error while requesting ticket details" }
            return error
        }
    }

    /**
     * For FIXED_DATE_TIME, date and time come from validFrom, and fixedDate and fixedTime are set
     * too. For other types the chosen date keeps its year, month and day and takes validFrom's
     * hour and minute: a chosen day D at 08:00 and validFrom on day E at 06:30 give D at 06:30.
     * Seconds are dropped, and a missing or empty validFrom changes nothing.
     */
    protected fun refreshDateTimeFromTicketDetails(requestedDateTime: DateTimeProductOption, ticketDetail: TicketDetail) {
        ticketDetail.validFrom?.takeUnless { it.isNullOrEmpty() }?.let {
            // validFrom must parse, and for non-fixed types actualData must be set; both callers
            // check actualData first.
            val parsedDateTime = ISO8601Formatter.parse(it)!!
            val dateTime = DateTime(
                if (requestedDateTime.type == DateTimeProductOption.Type.FIXED_DATE_TIME) parsedDateTime.year else requestedDateTime.actualData!!.year,
                if (requestedDateTime.type == DateTimeProductOption.Type.FIXED_DATE_TIME) parsedDateTime.month else requestedDateTime.actualData!!.month,
                if (requestedDateTime.type == DateTimeProductOption.Type.FIXED_DATE_TIME) parsedDateTime.day else requestedDateTime.actualData!!.day,
                parsedDateTime.hour,
                parsedDateTime.minute,
            )

            requestedDateTime.actualData = dateTime
            if (requestedDateTime.type == DateTimeProductOption.Type.FIXED_DATE_TIME) {
                requestedDateTime.fixedTime = dateTime
                requestedDateTime.fixedDate = dateTime
            }

            // When the new value lies before the earliest allowed date-time, the earliest is
            // lowered to it, so the option's own limits accept the new value.
            requestedDateTime.earliestDate?.let { earliestDate ->
                if (dateTime < earliestDate) {
                    requestedDateTime.setEarliestDateTime(dateTime)
                }
            }
        }
    }

    /**
     * apply runs on the nullable parse result, so a missing or empty validTo sets actualData to
     * null and clears any earlier value.
     */
    protected fun refreshValidUntilFromTicketDetails(validUntilProductOption: ValidUntilProductOption, ticketDetail: TicketDetail) {
        ticketDetail.validTo?.takeUnless { it.isNullOrEmpty() }?.let {
            ISO8601Formatter.parse(it)
        }.apply {
            validUntilProductOption.actualData = this
        }
    }

    /**
     * Looks up the last registered tariff validator whose tariff key matches the tariff of the
     * given product data form (ignoring case) and lets it determine the original product.
     * Returns null if no validator handles the tariff.
     */
    protected fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        var tariffValidator: TariffValidator? = null
        // Get the handling validator from the last to the first
        for (validator in tariffValidators.asReversed()) {
            if (validator.tariffKey.equals(productDataForm.tariff, ignoreCase = true)) {
                tariffValidator = validator
                break
            }
        }
        // Query product
        return tariffValidator?.getOriginalProduct(productDataForm, productList, isDirectPurchase)
    }

    /**
     * Compares only year, month and day fields as stored, ignoring the time and without any time
     * zone conversion.
     */
    protected fun isSameDay(d1: DateTime, d2: DateTime): Boolean {
        return d1.year == d2.year &&
                d1.month == d2.month &&
                d1.day == d2.day
    }

    /**
     * Unlike most methods here, the backend is checked before the login. Without a backend, a
     * logged-out caller gets BackendNotConfigured.
     */
    suspend fun checkDeleteDependencies() : LibResult<DeleteDependencies> {
        // check if backend is configured
        val shopBackend = shopBackend
            ?: return LibResult(error = TicketingError(
                code = TicketingErrorCodes.BackendNotConfigured.code,
                message = "ShopBackend not configured"
            ))

        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend = shopBackend)
        // As in the homezone calls, a missing login returns a NotLoggedIn result.
        val token = loginParameters?.accessToken
            ?: return LibResult(error = TicketingError(
                code = TicketingErrorCodes.NotLoggedIn.code,
                message = ""
            ))

        // The dependency check is sent with the user's token.
        val (deleteDependencies, error) = shopNetworkProvider.requestCheckDeleteDependecies(token)

        return if (error != null) {
            LibResult(error = error)
        }
        else if (deleteDependencies != null) {
            LibResult(value = deleteDependencies).apply {
                valueSerializer = DeleteDependencies.serializer()
            }
        }
        else {
            LibResult(error = TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                message = ""
            ))
        }
    }

    /**
     * Login is checked before the backend. Both errors carry an empty message.
     */
    suspend fun getHomezoneList(): LibResult<List<Homezone>> {
        // check if token is available
        val decodedToken = loginParameters?.accessToken
            ?: return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    message = ""
                )
            )

        // check if backend is configured
        val shopBackend = shopBackend
            ?: return LibResult(error = TicketingError(
                code = TicketingErrorCodes.BackendNotConfigured.code,
                message = ""
            ))

        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend = shopBackend)
        val token = decodedToken

        // The list of all homezones is fetched with the user's token.
        val (homezone, error) = shopNetworkProvider.getHomezoneList(token)

        return if (error != null) {
            LibResult(error = error)
        }
        else if (homezone != null) {
            LibResult(value = homezone).apply {
                valueSerializer = ListSerializer(Homezone.serializer())
            }
        }
        else {
            LibResult(error = TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                message = ""
            ))
        }
    }

    suspend fun getMyHomezones(): LibResult<List<Homezone>> {
        // check if token is available
        val decodedToken = loginParameters?.accessToken
            ?: return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    message = ""
                )
            )

        // check if backend is configured
        val shopBackend = shopBackend
            ?: return LibResult(error = TicketingError(
                code = TicketingErrorCodes.BackendNotConfigured.code,
                message = ""
            ))

        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend = shopBackend)
        val token = decodedToken

        // Only the user's own homezones are fetched, with the same error handling as
        // getHomezoneList.
        val (myHomezones, error) = shopNetworkProvider.getMyHomezones(token)

        return if (error != null) {
            LibResult(error = error)
        }
        else if (myHomezones != null) {
            LibResult(value = myHomezones).apply {
                valueSerializer = ListSerializer(Homezone.serializer())
            }
        }
        else {
            LibResult(error = TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                message = ""
            ))
        }
    }

    suspend fun addHomezone(identifier: String): LibResult<Boolean> {
        // check if token is available
        val decodedToken = loginParameters?.accessToken
            ?: return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    message = ""
                )
            )

        // check if backend is configured
        val shopBackend = shopBackend
            ?: return LibResult(error = TicketingError(
                code = TicketingErrorCodes.BackendNotConfigured.code,
                message = ""
            ))

        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend = shopBackend)
        val token = decodedToken
        // The provider returns only an error. No error means the homezone was added, so the result
        // is true.
        val error = shopNetworkProvider.addHomezone(token, identifier)

        return if (error != null) {
            LibResult(error = error)
        }
        else {
            LibResult(value = true).apply {
                valueSerializer = Boolean.serializer()
            }
        }
    }

    suspend fun disableHomezone(identifier: String): LibResult<Boolean> {
        // check if token is available
        val decodedToken = loginParameters?.accessToken
            ?: return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    message = ""
                )
            )

        // check if backend is configured
        val shopBackend = shopBackend
            ?: return LibResult(error = TicketingError(
                code = TicketingErrorCodes.BackendNotConfigured.code,
                message = ""
            ))

        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend = shopBackend)
        val token = decodedToken
        // As with addHomezone, no error means the homezone was disabled.
        val error = shopNetworkProvider.disableHomezone(token, identifier)

        return if (error != null) {
            LibResult(error = error)
        }
        else {
            LibResult(value = true).apply {
                valueSerializer = Boolean.serializer()
            }
        }
    }

    /**
     * Needs only a login, not a backend. The base URL comes from the caller and is also passed to
     * each converted authority.
     */
    suspend fun getFederatedActivationAuthorities(federatedActivationBaseUrl: String): LibResult<List<FederatedActivationAuthority>> {
        // check if token is available
        val loginParameters = loginParameters
            ?: return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    message = ""
                )
            )

        val result = HTTP.IdentityModule.requestFederatedActivationAuthorities(federatedActivationBaseUrl, loginParameters.accessToken)
        val authorities = result.getOrNull()
        // A failure must hold an ErrorException, whose error is returned.
        val error = result.exceptionOrNull()?.let { (it as ErrorException).error }

        // An empty authority list is reported as InternalError, not as an empty success.
        return if (error != null) {
            LibResult(error = error)
        }
        else if (authorities != null && authorities.isNotEmpty()) {
            LibResult(value = authorities.map { it.convert(federatedActivationBaseUrl) }.toList()).apply {
                valueSerializer = ListSerializer(FederatedActivationAuthority.serializer())
            }
        }
        else {
            LibResult(error = TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                message = ""
            ))
        }
    }

    /**
     * The status is read from Security on every access. With the default noChecks instance, that
     * instance's status applies.
     */
    val securityStatus: SecurityStatus
        get() = security.getStatus()

    /**
     * Fills a ticket's description map, description and terms from the catalogue. The stored
     * product list is tried first; the block given to ifNullOrEmpty loads the direct product list,
     * and the second block returns without changing the ticket.
     */
    private suspend fun setUpAdditionalProductInfo(myTicket: MyTicket) {
        val productsList: List<Product> = TicketStorage.getProductList(true).ifNullOrEmpty { ->
            internalGetProductList(false).first
        }.ifNullOrEmpty { return }

        // Products are tried in list order. A child whose efaId equals the ticket's ticketId
        // supplies the description map (its own, or the product's through ifNullOrEmpty) and the
        // product's terms.
        productsList.forEach { product ->
            val offerProduct = product.childProducts.firstOrNull { child ->
                // find corresponding products to the mytickets
                child.efaId == myTicket.ticketId
            }
            if (offerProduct != null) {

                myTicket.rawDescriptionMap = offerProduct.rawDescriptionMap.ifNullOrEmpty {
                    product.rawDescriptionMap
                }

                // The description is the map's entry for the selected language, then the fallback,
                // then its first value. For example, {"en": "Day"} with "de" selected gives "Day".
                // Without a map, the child's description is used, or the product's when that is
                // empty.
                myTicket.description = myTicket.rawDescriptionMap?.takeIf { it.isNotEmpty() }?.let {
                    it[selectedLanguage] ?: it[fallbackLanguage] ?: it.values.first()
                } ?: offerProduct.description.ifEmpty { product.description }

                myTicket.termsAndConditions = product.termsAndConditions
            }

            // A product whose own efaId equals the ticketId is used only when no description has
            // been found yet.
            if (product.efaId == myTicket.ticketId && myTicket.description.isEmpty()) {

                myTicket.rawDescriptionMap = product.rawDescriptionMap

                myTicket.description = myTicket.rawDescriptionMap?.takeIf { it.isNotEmpty() }?.let {
                    it[selectedLanguage] ?: it[fallbackLanguage] ?: it.values.first()
                } ?: product.description

                myTicket.termsAndConditions = product.termsAndConditions
            }

            // The loop ends at the first product after which the description is non-empty. Later
            // products can still replace an earlier empty result.
            if (myTicket.description.isNotEmpty()) {
                return
            }
        }
    }
}
