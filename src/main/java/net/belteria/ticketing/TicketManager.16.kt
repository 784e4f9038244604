package net.belteria.ticketing

import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.security.Security
import net.belteria.ticketing.security.SecurityStatus
import net.belteria.ticketing.util.ticketstorage.TicketStorage

/**
 * Public and protected operations delegate to the matching SuspendImpl functions, passing this
 * manager.
 */
abstract class TicketManager(private val security: Security) {

    companion object {
        /**
         * One cart is shared by every TicketManager instance.
         */
        val currentShoppingCart = ShoppingCart()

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
         * Lookup order is DEFAULT_KEY first, then the selected language, then the fallback
         * language; a null map or one holding none of these keys yields an empty string.
         */
        fun parseTranslatedText(translation: Map<String, String>?): String = translation?.let { trans ->

            if (trans.containsKey("DEFAULT_KEY")) {
                trans.get("DEFAULT_KEY")!!
            } else if (trans.containsKey(selectedLanguage)) {
                trans.get(selectedLanguage)!!
            } else if (trans.containsKey(fallbackLanguage)) {
                trans.get(fallbackLanguage)!!
            } else ""
        } ?: ""
    }

    val securityStatus: SecurityStatus
        get() = security.getStatus()

    private suspend fun setUpAdditionalProductInfo(myTicket: MyTicket) {
        // Stored products are read first; only when that list is null or empty is a product list
        // requested, and if that is still null or empty the ticket is left unchanged.
        val productsList: List<Product> = TicketStorage.getProductList(true).ifNullOrEmpty { ->
            internalGetProductList(false).first
        }.ifNullOrEmpty { return }

        productsList.forEach { product ->
            val offerProduct = product.childProducts.firstOrNull { child ->
                // find corresponding products to the mytickets
                child.efaId == myTicket.ticketId
            }
            if (offerProduct != null) {

                // An offer's own description map wins; when it is null or empty the parent
                // product's map is used.
                myTicket.rawDescriptionMap = offerProduct.rawDescriptionMap.ifNullOrEmpty {
                    product.rawDescriptionMap
                }

                myTicket.description = myTicket.rawDescriptionMap?.takeIf { it.isNotEmpty() }?.let {
                    // Selected language, then fallback language, then any entry of the map; the
                    // plain description strings are used only when the map is null or empty.
                    it[selectedLanguage] ?: it[fallbackLanguage] ?: it.values.first()
                } ?: offerProduct.description.ifEmpty { product.description }

                myTicket.termsAndConditions = product.termsAndConditions
            }

            // A top-level product match is only applied when no child offer already set a
            // description, so a child's text is never overwritten.
            if (product.efaId == myTicket.ticketId && myTicket.description.isEmpty()) {

                myTicket.rawDescriptionMap = product.rawDescriptionMap

                myTicket.description = myTicket.rawDescriptionMap?.takeIf { it.isNotEmpty() }?.let {
                    it[selectedLanguage] ?: it[fallbackLanguage] ?: it.values.first()
                } ?: product.description

                myTicket.termsAndConditions = product.termsAndConditions
            }

            // Stops at the first product that produced a description; later products are not
            // searched.
            if (myTicket.description.isNotEmpty()) {
                return
            }
        }
    }

    open suspend fun addProductToShoppingCart(product: Product, groupId: String): LibResult<Boolean> {
        return addProductToShoppingCartSuspendImpl(this, product, groupId)
    }

    protected open suspend fun adjustShoppingCartItems(): TicketingError = adjustShoppingCartItemsSuspendImpl(this)
    open suspend fun downloadPdfInvoice(orderId: Long): LibResult<String> {
        return downloadPdfInvoiceSuspendImpl(this, orderId)
    }

    protected open suspend fun internalRequestTicketDetails(
        product: Product,
        addRelationId: Boolean,
        addOriginZone: Boolean,
        addPriceLevel: Boolean,
    ): Pair<TicketDetail?, TicketingError?> {
        return internalRequestTicketDetailsSuspendImpl(
            this,
            product,
            addRelationId,
            addOriginZone,
            addPriceLevel,
        )
    }

    protected open suspend fun refreshTicketDetails(
        product: Product,
        isDirectPurchase: Boolean,
    ): TicketingError? = refreshTicketDetailsSuspendImpl(this, product, isDirectPurchase)

    open suspend fun removeItemFromShoppingCart(item: ShoppingCartItem) {
        removeItemFromShoppingCartSuspendImpl(this, item)
    }
    open suspend fun removeItemsFromShoppingCart(items: List<ShoppingCartItem>) {
        removeItemsFromShoppingCartSuspendImpl(this, items)
    }

}
