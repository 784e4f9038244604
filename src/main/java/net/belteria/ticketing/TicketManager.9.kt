package net.belteria.ticketing

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider

/**
 * This class handles the shopping cart (multi trip tickets and multi unit tickets)
 * and order related requests such as downloading pdf invoices.
 */
abstract class TicketManager {

    companion object {
        /**
         * Held in the companion object, so every TicketManager instance reads and edits this same
         * cart.
         */
        private val currentShoppingCart = ShoppingCart()
    }

    private var shopBackend: ShopBackend? = null

    open fun removeItemFromShoppingCartWithCallback(item: ShoppingCartItem, callback: (TicketingError?) -> Unit) {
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
        currentShoppingCart.removeItem(item)
        // The group is collected after the item itself is removed, so the item is not removed
        // twice; items with a null groupId never match.
        currentShoppingCart.shoppingCartItems
            .filter { it.groupId != null && it.groupId == item.groupId }
            .forEach { currentShoppingCart.removeItem(it) }
        // Adjustment is skipped once the cart is empty, so clearing the last item makes no login
        // check or price update.
        if (currentShoppingCart.shoppingCartItems.isNotEmpty()) {
            adjustShoppingCartItems()
        }
    }

    /**
     * Returns null without adjusting or repricing when not logged in; the first error from either
     * adjustment stops the rest, leaving the total price untouched.
     */
    protected open suspend fun adjustShoppingCartItems(): TicketingError? {
        if (getLoginParameters() == null) {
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
        val loginParameters = getLoginParameters()
        // Copied into a local so the null check below holds for the later use.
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
        val (invoice, error) = DefaultShopNetworkProvider(shopBackend)
            .requestPdfInvoice(orderId, loginParameters.accessToken)
        return when {
            error != null -> LibResult(null, error, null)
            // Sets the serializer for the String value on success only.
            invoice != null -> LibResult(invoice, null, null).also { it.valueSerializer = String.serializer() }
            else -> LibResult(null, TicketingError(TicketingErrorCodes.InternalError.code, ""), null)
        }
    }
}
