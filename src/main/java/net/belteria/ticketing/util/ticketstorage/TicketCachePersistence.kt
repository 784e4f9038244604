/*
 * Stores order lists in the shared Cache, each under a ListOrdersV2 key plus the payload's key. It
 * accepts every payload and needs no prefill.
 */
package net.belteria.ticketing.util.ticketstorage

import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request
import net.belteria.ticketing.util.Cache
import net.belteria.ticketing.util.filter

class TicketCachePersistence() : ITicketPersistence {

    override fun clear() {

        // Clears both the ListOrdersV2 and the ListOrders key groups, though setOrders writes only
        // the first.
        Cache.removeAll("Shop/ListOrdersV2;")
        Cache.removeAll("Shop/ListOrders;")
    }

    override suspend fun fill(shopBackend: ShopBackend, accessToken: String) = Unit

    override fun supportsPayload(payload: ListOrdersV2Request.Payload): Boolean = true

    /**
     * A cache hit is narrowed by payload.filter before it is returned. A miss gives null.
     */
    override suspend fun getOrders(payload: ListOrdersV2Request.Payload): List<OrderResult>? =
        Cache.get<List<OrderResult>>("Shop/ListOrdersV2;${payload.key}")?.let { payload.filter(it) }


    override suspend fun setOrders(orders: List<OrderResult>, payload: ListOrdersV2Request.Payload) {

        Cache.put("Shop/ListOrdersV2;${payload.key}", orders)
    }
}
