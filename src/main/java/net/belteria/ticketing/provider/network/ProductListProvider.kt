package net.belteria.ticketing.provider.network

import net.belteria.ticketing.Product
import net.belteria.ticketing.blueprint.ProductListGenerator
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.util.Cache
import net.belteria.ticketing.util.ticketstorage.TicketStorage

/**
 * The product lists of a customer: read from the cache unless a reload is forced, otherwise
 * generated from the list at the URL and kept (in the cache, and the direct and trip-result lists
 * also on the device, which answers when the list cannot be had). The signed-in user's favourites
 * are marked in the direct list.
 */
class ProductListProvider(
    private val loginParameters: LoginParameters?,
    private val productListGenerator: ProductListGenerator,
    private val personalizationNetworkProvider: DefaultPersonalizationNetworkProvider,
) {
    /**
     * The list is marked on every call, cached or not, so a change of favourites shows at once;
     * the cache and the device keep it unmarked.
     */
    suspend fun getProductList(url: String, forceReload: Boolean): Pair<List<Product>?, TicketingError?> {
        val (productList, error) = load(Cache.Keys.productList, forceReload, true) {
            productListGenerator.generateProductList(url)
        }
        return markFavourites(productList) to error
    }

    suspend fun getExternalProductList(url: String, forceReload: Boolean): Pair<List<Product>?, TicketingError?> =
        load(Cache.Keys.externalProductList, forceReload, null) {
            productListGenerator.generateProductList(url, isExternal = true)
        }

    suspend fun getTripResultsProductList(url: String, forceReload: Boolean): Pair<List<Product>?, TicketingError?> =
        load(Cache.Keys.tripResultsProductList, forceReload, false) {
            productListGenerator.generateProductListForTripResults(url)
        }

    /** [isDirectList] names the list kept on the device, or null for none. */
    private suspend fun load(
        cacheKey: String,
        forceReload: Boolean,
        isDirectList: Boolean?,
        generate: suspend () -> Pair<List<Product>?, TicketingError?>
    ): Pair<List<Product>?, TicketingError?> {
        // A cached list comes back with no error; forceReload only skips this read, and the new
        // list is still cached and stored.
        if (!forceReload) Cache.get<List<Product>>(cacheKey)?.let { return it to null }
        val (productList, error) = generate()
        if (productList != null) {
            // Only a list that was had is cached, so a failure is retried at the next call.
            Cache.put(cacheKey, productList, Cache.TTL.fiveMinutes)
            isDirectList?.let { TicketStorage.setProductList(productList, it) }
            return productList to null
        }
        // On failure the device's list comes back together with the generator's error; the
        // external list is never stored, so it comes back null.
        return (isDirectList?.let { TicketStorage.getProductList(it) }) to error
    }

    private suspend fun markFavourites(productList: List<Product>?): List<Product>? {
        // Without a session, or when the favourites can't be fetched, the list comes back unmarked
        // and with no added error.
        val accessToken = loginParameters?.accessToken ?: return productList
        val favourites = personalizationNetworkProvider.getFavouriteProducts(accessToken).first ?: return productList
        return productList?.map { product ->
            val isFavourite = favourites.any { it.key == product.efaId && it.tariff.equals(product.tariff, true) }
            // A product is a favourite when its efaId equals a favourite's key and the tariffs
            // match ignoring case.
            if (isFavourite) product.copy(isFavourite = true) else product
        }
    }
}
