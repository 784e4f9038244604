package net.belteria.ticketing

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import net.belteria.common.util.DateTime
import net.belteria.ticketing.api.FederatedActivationAuthority
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.shop.DeleteDependencies
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.ErrorException
import net.belteria.ticketing.http.HTTP
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.identity.convert
import net.belteria.ticketing.http.model.shop.homezones.Homezone
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.validator.TariffValidator

abstract class TicketManager {

    var shopBackend: ShopBackend? = null

    private val tariffValidators = ArrayList<TariffValidator>()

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
        // Starts null so that a tariff with no matching validator yields a null product without
        // calling any validator.
        var tariffValidator: TariffValidator? = null
        // Get the handling validator from the last to the first
        for (validator in tariffValidators.asReversed()) {
            // Case-insensitive match, so a validator key "ABC" handles a form tariff "abc"; when
            // several validators share a key, the reversed walk lets the one registered last win.
            if (validator.tariffKey.equals(productDataForm.tariff, ignoreCase = true)) {
                tariffValidator = validator
                break
            }
        }
        // Query product
        return tariffValidator?.getOriginalProduct(productDataForm, productList, isDirectPurchase)
    }

    /**
     * Compares only the calendar fields, so two times on the same date are the same day whatever
     * their hour; each field is read from the DateTime as given, without any time zone conversion
     * here.
     */
    protected fun isSameDay(d1: DateTime, d2: DateTime): Boolean {
        return d1.year == d2.year &&
                d1.month == d2.month &&
                d1.day == d2.day
    }

    /**
     * Checks the backend before reading the login token, so an unconfigured backend is reported
     * even when nobody is logged in.
     */
    suspend fun checkDeleteDependencies() : LibResult<DeleteDependencies> {
        // check if backend is configured
        val shopBackend = shopBackend
            ?: return LibResult(error = TicketingError(
                code = TicketingErrorCodes.BackendNotConfigured.code,
                codeMsg = "ShopBackend not configured"
            ))

        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend = shopBackend)
        // Unlike the homezone calls, a missing login here throws from the non-null assertion
        // instead of returning a NotLoggedIn result.
        val token = getLoginParameters()!!.accessToken

        val (deleteDependencies, error) = shopNetworkProvider.requestCheckDeleteDependecies(token)

        // An error takes precedence over a value; a response with neither is reported as
        // InternalError so the result always carries one of the two.
        return if (error != null) {
            LibResult(error = error)
        }
        else if (deleteDependencies != null) {
            LibResult(value = deleteDependencies).apply {
                // The serializer is attached so the value can be serialized by callers that only
                // see the LibResult.
                valueSerializer = DeleteDependencies.serializer()
            }
        }
        else {
            LibResult(error = TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                codeMsg = ""
            ))
        }
    }

    /**
     * Login is checked before the backend, so with neither available the caller gets NotLoggedIn.
     */
    suspend fun getHomezoneList(): LibResult<List<Homezone>> {
        // check if token is available
        val decodedToken = getLoginParameters()?.accessToken
            ?: return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    codeMsg = ""
                )
            )

        // check if backend is configured
        val shopBackend = shopBackend
            ?: return LibResult(error = TicketingError(
                code = TicketingErrorCodes.BackendNotConfigured.code,
                codeMsg = ""
            ))

        // A new provider is built per call from the current backend, so changing shopBackend takes
        // effect on the next request.
        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend = shopBackend)
        val token = decodedToken

        val (homezone, error) = shopNetworkProvider.getHomezoneList(token)

        return if (error != null) {
            LibResult(error = error)
        }
        else if (homezone != null) {
            LibResult(value = homezone).apply {
                // The list serializer matches the List<Homezone> value type; a bare Homezone
                // serializer would not fit it.
                valueSerializer = ListSerializer(Homezone.serializer())
            }
        }
        else {
            LibResult(error = TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                codeMsg = ""
            ))
        }
    }

    suspend fun getMyHomezones(): LibResult<List<Homezone>> {
        // check if token is available
        val decodedToken = getLoginParameters()?.accessToken
            ?: return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    codeMsg = ""
                )
            )

        // check if backend is configured
        val shopBackend = shopBackend
            ?: return LibResult(error = TicketingError(
                code = TicketingErrorCodes.BackendNotConfigured.code,
                codeMsg = ""
            ))

        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend = shopBackend)
        val token = decodedToken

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
                codeMsg = ""
            ))
        }
    }

    suspend fun addHomezone(identifier: String): LibResult<Boolean> {
        // check if token is available
        val decodedToken = getLoginParameters()?.accessToken
            ?: return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    codeMsg = ""
                )
            )

        // check if backend is configured
        val shopBackend = shopBackend
            ?: return LibResult(error = TicketingError(
                code = TicketingErrorCodes.BackendNotConfigured.code,
                codeMsg = ""
            ))

        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend = shopBackend)
        val token = decodedToken
        // Only an error is returned here, so a null error is taken as success and reported as
        // true.
        val error = shopNetworkProvider.addHomezone(token, identifier)

        return if (error != null) {
            LibResult(error = error)
        }
        else {
            // The value is always true on success; failure is signalled only through the error
            // field, never by false.
            LibResult(value = true).apply {
                valueSerializer = Boolean.serializer()
            }
        }
    }

    suspend fun disableHomezone(identifier: String): LibResult<Boolean> {
        // check if token is available
        val decodedToken = getLoginParameters()?.accessToken
            ?: return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    codeMsg = ""
                )
            )

        // check if backend is configured
        val shopBackend = shopBackend
            ?: return LibResult(error = TicketingError(
                code = TicketingErrorCodes.BackendNotConfigured.code,
                codeMsg = ""
            ))

        val shopNetworkProvider = DefaultShopNetworkProvider(shopBackend = shopBackend)
        val token = decodedToken
        // Same contract as adding: a null error means the homezone was disabled and the result is
        // true.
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

    suspend fun getFederatedActivationAuthorities(federatedActivationBaseUrl: String): LibResult<List<FederatedActivationAuthority>> {
        // check if token is available
        val loginParameters = getLoginParameters()
            ?: return LibResult(
                error = TicketingError(
                    code = TicketingErrorCodes.NotLoggedIn.code,
                    codeMsg = ""
                )
            )

        val result = HTTP.IdentityModule.requestFederatedActivationAuthorities(federatedActivationBaseUrl, loginParameters.accessToken)
        val authorities = result.getOrNull()
        // Assumes every failure from the identity module is an ErrorException; any other exception
        // type makes this cast throw instead of becoming a LibResult error.
        val error = result.exceptionOrNull()?.let { (it as ErrorException).error }

        return if (error != null) {
            LibResult(error = error)
        }
        else if (authorities != null && authorities.isNotEmpty()) {
            // Each authority is converted with the same base URL that was used for the request.
            LibResult(value = authorities.map { it.convert(federatedActivationBaseUrl) }.toList()).apply {
                valueSerializer = ListSerializer(FederatedActivationAuthority.serializer())
            }
        }
        else {
            LibResult(error = TicketingError(
                code = TicketingErrorCodes.InternalError.code,
                codeMsg = ""
            ))
        }
    }
}
