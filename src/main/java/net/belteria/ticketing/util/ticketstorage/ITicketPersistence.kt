/*
 * Declares storage for order lists keyed by a ListOrdersV2Request payload. Callers check
 * supportsPayload, then read through getOrders (nullable) or write through setOrders; fill takes a
 * shop backend and access token, and clear empties the store.
 */
package net.belteria.ticketing.util.ticketstorage

import net.belteria.ticketing.data.shop.OrderResult
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.shop.ListOrdersV2Request

interface ITicketPersistence {

    /**
     * whether a certain ListOrderV2Request payload can be (supported) saved in this storage
     */
    fun supportsPayload(payload: ListOrdersV2Request.Payload): Boolean

    suspend fun getOrders(payload: ListOrdersV2Request.Payload): List<OrderResult>?

    suspend fun setOrders(orders: List<OrderResult>, payload: ListOrdersV2Request.Payload)

    suspend fun fill(shopBackend: ShopBackend, accessToken: String)

    fun clear()

}
