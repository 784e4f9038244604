package net.belteria.ticketing.util

import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

object Cache {
    @JvmField
    val logger: Logger = Logging.logger("Cache")

    private val cache = net.belteria.common.util.Cache(TTL.fiveMinutes)

    /**
     * The cast is unchecked and erased, so a wrong T fails only where the caller first uses the
     * value.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T? {
        val value = cache.get<Any>(key)
        logger.debug { "get $key: ${if (value != null) "hit" else "miss"}" }
        return value as T?
    }

    fun <T> getAll(key: String): List<T> = cache.getAll(key)

    /**
     * Sets a cache value for a certain key.
     * If value is null, removes the entry.
     */
    fun set(key: String, value: Any?) {
        // A null value removes the key instead of storing null, so get never returns a stored
        // null.
        if (value != null) cache.put(key, value) else cache.remove(key)
    }

    /**
     * Puts a cache value for a certain key.
     * If value is null, removes the entry.
     */
    fun put(key: String, value: Any?) {
        if (value != null) cache.put(key, value) else cache.remove(key)
    }

    /**
     * Puts a cache value for a certain key with TTL in seconds.
     * If value is null, removes the entry.
     */
    fun put(key: String, value: Any?, timeToLive: Int) {
        // The TTL is in seconds; Cache.TTL supplies five minutes as 300.
        if (value != null) cache.put(key, value, timeToLive) else cache.remove(key)
    }

    fun remove(key: String) {
        logger.debug { "remove $key" }
        cache.remove(key)
    }

    /**
     * Removes every key starting with prefix; Prefixes values end in ";" so "Shop/ListOrders;"
     * does not also match "Shop/ListOrdersV2;".
     */
    fun removeAll(prefix: String) {
        logger.debug { "removeAll $prefix" }
        cache.removeAll(prefix)
    }

    fun clear() {
        logger.debug { "clear" }
        cache.clear()
    }

    object TTL {
        const val fiveMinutes = 300
        const val forever = 32850000
    }

    object Keys {
        const val homezoneList = "Shop/HomezoneList"
        const val myHomezones = "Shop/MyHomezones"
        const val tripResultsProductList = "Shop/OriginalTripResultsProductList"
        const val productList = "Shop/ProductList"
        const val customerInfo = "Shop/CustomerInfo"
        const val ticketEntitlements = "Personalization/OData/TicketEntitlements"
        const val externalProductList = "Shop/ExternalProductList"
        const val favouriteProducts = "Shop/FavouriteProducts"
        const val favouriteExternalProducts = "Shop/FavouriteExternalProducts"
        const val savedExternalProducts = "Personalization/savedExternalProducts"
    }

    object Prefixes {
        /**
         * Singular form, so as a prefix it also covers Keys.ticketEntitlements, which adds an "s".
         */
        const val ticketEntitlements = "Personalization/OData/TicketEntitlement"
        const val listOrder = "Shop/ListOrders;"
        const val listOrderV2 = "Shop/ListOrdersV2;"
    }
}
