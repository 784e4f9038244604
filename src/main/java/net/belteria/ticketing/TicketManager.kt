package net.belteria.ticketing

import kotlinx.serialization.builtins.ListSerializer
import net.belteria.common.logger.Configuration
import net.belteria.common.logger.LoggingLevel
import net.belteria.efa.model.EFA
import net.belteria.ticketing.blueprint.ProductListGenerator
import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider
import net.belteria.ticketing.provider.network.ProductListProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProvider
import net.belteria.ticketing.provider.offline.BarcodeOfflineProviderImpl
import net.belteria.ticketing.provider.offline.TokenOfflineProvider
import net.belteria.ticketing.provider.offline.TokenOfflineProviderImpl
import net.belteria.ticketing.security.Security
import net.belteria.ticketing.validator.TariffValidator

abstract class TicketManager constructor(
    var shopBackend: ShopBackend?,
    var efaBackend: EfaBackend?,
    var personalizationBackend: PersonalizationBackend?,
    private val ticketManagerConfig: TicketManagerConfig,
    internal val tariffValidators: List<TariffValidator>,
    private val security: Security = Security.noChecks())
{

    companion object {
        /**
         * Held in the companion object, so every TicketManager instance in the process shares this
         * one cart.
         */
        private val currentShoppingCart = ShoppingCart()
    }

    var productDirectListUrl: String? = null
    var productNaListUrl: String? = null

    private var tokenOfflineProvider: TokenOfflineProvider = TokenOfflineProviderImpl()
    private val barcodeOfflineProvider: BarcodeOfflineProvider = BarcodeOfflineProviderImpl()

    init {
        // Runs on each construction and sets the shared logger configuration to DEBUG for the
        // whole process, not just this instance.
        Configuration.setLogLevel(LoggingLevel.DEBUG)
    }

    internal var productListGenerator = ProductListGenerator(tariffValidators)

    /**
     * Re-read from the offline token provider on every access, so each product list request uses
     * the current login state.
     */
    protected val loginParameters
        get() = tokenOfflineProvider.readLoginParameters()

    val efa: EFA
        get() = efaBackend!!.toEFA()

    suspend fun getProductList(updateProductList: Boolean): LibResult<List<Product>> {
        // A failed load can still return a partial or null list alongside the error; both are
        // passed to the caller.
        val (productList, error) = internalGetProductList(updateProductList)
        return LibResult(
            value = productList?.filter { it.isHidden().not() } ?: listOf(),
            error = error
        ).apply { valueSerializer = ListSerializer(Product.serializer()) }
    }

    /**
     * personalizationBackend and productDirectListUrl must be set before calling, or the !! throws
     * NullPointerException.
     */
    protected suspend fun internalGetProductList(forceReload: Boolean = false): Pair<List<Product>?, TicketingError?> {

        val productListProvider = ProductListProvider(
            loginParameters,
            productListGenerator,
            DefaultPersonalizationNetworkProvider(personalizationBackend!!)
        )

        return productListProvider.getProductList(productDirectListUrl!!, forceReload)
    }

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

    suspend fun getTripResultsProductList(updateProductList: Boolean): LibResult<List<Product>> {
        val (productList, error) = internalGetTripResultsProductList(updateProductList)

        return LibResult(
            value = productList.orEmpty(),
            error = error
        ).apply { valueSerializer = ListSerializer(Product.serializer()) }
    }

    /**
     * Uses productNaListUrl rather than productDirectListUrl; it must be set before calling, along
     * with personalizationBackend.
     */
    private suspend fun internalGetTripResultsProductList(forceReload: Boolean = false): Pair<List<Product>?, TicketingError?> {
        val productListProvider = ProductListProvider(
            loginParameters,
            productListGenerator,
            DefaultPersonalizationNetworkProvider(personalizationBackend!!)
        )

        return productListProvider.getTripResultsProductList(productNaListUrl!!, forceReload)
    }

}
