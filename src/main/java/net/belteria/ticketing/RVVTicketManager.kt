package net.belteria.ticketing

import kotlin.math.ceil
import net.belteria.common.util.DateTime
import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.validator.RVVTariffValidator

/**
 * RVV specific TicketManager implementation with its own handling of quota tickets.
 */
class RVVTicketManager(shopBackend: ShopBackend,
                       efaBackend: EfaBackend,
                       personalizationBackend: PersonalizationBackend
) : TicketManager(shopBackend, efaBackend, personalizationBackend, TicketManagerConfig(), listOf(RVVTariffValidator())) {

    /**
     * Artificial items are never removed here, and a quota ticket that differs in EfaId from
     * another quota ticket in the cart takes all quota tickets with it before the normal removal
     * runs.
     */
    override suspend fun removeItemFromShoppingCart(item: ShoppingCartItem) {

        // If the item is an artificial cart item (e.g. Quota Tickets) then do not remove the item since the calculations of the
        // artificial shopping cart item will be completely different when an item is removed
        if (item.isArtificial) {
            return
        }

        // Check whether the item to be removed is a quota ticket. Quota tickets have a totalCredit > 1.
        if (item.product.totalCredit > 1) {
            // filter returns a separate list, so removing cart items inside the forEach below does
            // not disturb the iteration.
            var quotaItems = currentShoppingCart.shoppingCartItems.filter { it.product.totalCredit > 1 }

            // If the shopping cart contains at minimum two quota tickets which are different, remove all quota tickets from the shopping
            // cart. It is not allowed to buy more than one quota ticket which does not match in the EfaId.
            val hasOtherCompatibleQuotaTickets = quotaItems.any { it.product.totalCredit > 1 && it.product.efaId != item.product.efaId }
            if (hasOtherCompatibleQuotaTickets) {
                // DO remove all quota tickets
                quotaItems.forEach {
                    currentShoppingCart.removeItem(it)
                }
            }
        }

        // This always runs for non-artificial items, even when the quota tickets, possibly
        // including this item, were already removed above.
        super.removeItemFromShoppingCart(item)
    }

    override suspend fun removeItemsFromShoppingCart(items: List<ShoppingCartItem>) {

        // If the items contain an artificial item (e.g. Quota Tickets) then do not remove the items since the calculations of the
        // artificial shopping cart item will be completely different when items are removed
        if (items.any { it.isArtificial }) {
            // One artificial item in the list cancels the whole removal; none of the items are
            // removed.
            return
        }

        // Check whether one of the items to be removed is a quota ticket. Quota tickets have a totalCredit > 1
        items.forEach { item ->
            if (item.product.totalCredit > 1) {

                // This is recomputed for every item, so it reflects the quota tickets already
                // removed for earlier items in the list.
                var quotaItems = currentShoppingCart.shoppingCartItems.filter { it.product.totalCredit > 1 }

                // If the shopping cart contains at minimum two quota tickets which are different, remove all quota tickets from the shopping
                // cart. It is not allowed to buy more than one quota ticket which does not match in the EfaId.
                val hasOtherCompatibleQuotaTickets = quotaItems.any { it.product.totalCredit > 1 && it.product.efaId != item.product.efaId }
                if (hasOtherCompatibleQuotaTickets) {
                    // DO remove all quota tickets
                    quotaItems.forEach {
                        currentShoppingCart.removeItem(it)
                    }
                }
            }
        }

        super.removeItemsFromShoppingCart(items)
    }

    /**
     * Adds quota tickets which are not yet enough bought depending on the already used quota tickets.
     *
     * @return [TicketingError] if occurs.
     */
    override suspend fun adjustShoppingCartItems(): TicketingError? {

        val quotaTicketInfoPair = loginParameters?.let {
            // Quota info is only requested when logged in; without login no bought units are known
            // and every requested unit counts as missing.
            DefaultShopNetworkProvider(shopBackend!!).requestQuotaTicketInfo(it.accessToken)
        }

        quotaTicketInfoPair?.second?.let {
            // A request error is returned before the cart is touched, so existing artificial items
            // stay as they are.
            return it
        }

        // Create a mapping from quota ticket ids to the amount of units already bought
        val numberUnitMapping = mutableMapOf<String, Int>()

        // Create a mapping from quota ticket product combination to the amount of units requested in the shopping cart
        val productCombinationNumberUnitMapping = mutableMapOf<String, Int>()

        // Iterate over already bought quota tickets
        quotaTicketInfoPair?.first?.let { quotaTicketInfos ->
            quotaTicketInfos.forEach {
                val quotaTicketDetails = it.basicTicketId

                // If the mapping already contains a quota ticket mapping, then retrieve the amount of units bought
                val quotaCredit = if (numberUnitMapping.containsKey(quotaTicketDetails)) {
                    // Bought credits are summed per basicTicketId, because several bought tickets
                    // can share one id.
                    numberUnitMapping[quotaTicketDetails]!! + it.quotaCredit
                    // If the mapping does not yet contain a quota ticket mapping, then use the quota ticket's amount
                } else {
                    it.quotaCredit
                }

                // Write the amount of units bought into the dictionary
                numberUnitMapping[quotaTicketDetails] = quotaCredit
            }
        }

        // Remove previously added artificial items since these entries will be created new including their correct amounts
        currentShoppingCart.shoppingCartItems.filter { it.isArtificial }.forEach {
            // Artificial items also have totalCredit > 1, so they must be removed before the loop
            // below, or their units would be counted as requested and added again.
            currentShoppingCart.removeItem(it)
        }

        // Iterate over every item in the shopping cart
        currentShoppingCart.shoppingCartItems.forEach {
            // Check whether the current item is a quota ticket. Only quota tickets have a totalCredit > 1 since standard tickets always
            // have a totalCredit of 1
            if (it.product.totalCredit > 1) {
                // Get the total number of units of the product which are requested by the user in the shopping cart
                var quotaUnitCreditCount = it.product.activeChildProduct?.ticketDetail?.properties?.numberOfUnits ?: 0

                // Generate the quota ticket combination key. If the quota ticket has a default or option tariff product information available
                // then generate a product combination key out of the quota tickets combination.
                val quotaTicketCombinationKey = it.product.activeChildProduct?.ticketDetail?.properties?.tariffProductDefault?.union(
                        it.product.activeChildProduct?.ticketDetail?.properties?.tariffProductOption ?: listOf())
                    ?.map { it.productId }
                    ?.sorted()?.distinct()?.joinToString("#")
                    ?: it.product.efaId // Fallback: If no tariff product information is available, then use the EfaId as the key

                // If the map already contains the quotaTicketCombinationKey, then the amount of units needs to be added
                if (productCombinationNumberUnitMapping.containsKey(quotaTicketCombinationKey)) {
                    // Cart items with the same combination key add up, so 3 units plus 2 units in
                    // two items give 5 for that key.
                    quotaUnitCreditCount += productCombinationNumberUnitMapping[quotaTicketCombinationKey]!!
                }

                // Add the total number of units for this product combination to the mapping
                productCombinationNumberUnitMapping[quotaTicketCombinationKey] = quotaUnitCreditCount
            }
        }

        // Iterate over all product combination tickets from the shopping cart
        productCombinationNumberUnitMapping.forEach { productCombinationMapping ->

            // Find the first product in the shopping cart whose charging quota ticket matches the product combination
            val product = currentShoppingCart.shoppingCartItems.map { it.product }.first {
                val productQuotaTicketId = it.activeChildProduct?.quotaPurchaseInfo?.chargingTicketId
                productCombinationMapping.key.contains(productQuotaTicketId.toString())
            }

            // Sum up the already bought units of all default and option tariff products
            var quotaAmount = 0

            // Check whether the product is a quota ticket default product
            product.activeChildProduct!!.ticketDetail!!.properties.tariffProductDefault?.forEach {

                // If the product exists in the quota tickets, then use the amount of quota tickets bought
                if (numberUnitMapping.containsKey(it.productId)) {
                    // Bought units from both default and option products of the found product are
                    // added into one quotaAmount.
                    quotaAmount += numberUnitMapping[it.productId] ?: 0
                }
            }

            // Check whether the product is a quota ticket option product
            product.activeChildProduct!!.ticketDetail!!.properties.tariffProductOption?.forEach {

                // If the product exists in the quota tickets, then use the amount of quota tickets bought
                if (numberUnitMapping.containsKey(it.productId)) {
                    quotaAmount += numberUnitMapping[it.productId] ?: 0
                }
            }

            // Calculate the amount of quota tickets which needs to be bought for the quota ticket combination
            val requiredQuotaCredits = productCombinationMapping.value - quotaAmount

            // If the user has already bought enough quota tickets, no quota tickets must be added to the cart for this combination
            if (requiredQuotaCredits <= 0) {
                // Skips only this combination; the remaining combinations are still processed.
                return@forEach
            }

            // The user has to buy more quota tickets. Therefore construct a quota ticket as product which is added to the shopping
            // cart
            product.activeChildProduct?.quotaPurchaseInfo.let {
                if (it != null) {
                    // The artificial product is priced per charge and carries the totalCredit of
                    // the product it was built from, which the count below divides by.
                    val quotaTicketProduct = Product(
                        tariff = product.tariff,
                        tariffDisplay = product.tariffDisplay,
                        efaId = it.chargingTicketId,
                        name = it.chargingTicketName,
                        childProducts = listOf(),
                        configurableOptions = listOf(),
                        customRequiredOptions = listOf(),
                        customOptionalOptions = listOf(),
                        mainTicketDetail = it.chargingTicketDetails,
                        totalCredit = product.totalCredit,
                        activeChildProduct = ChildProduct(
                            efaId = product.efaId,
                            name = product.name,
                            price = it.pricePerCharge,
                            ticketDetail = it.chargingTicketDetails
                        )
                    )

                    val tempShoppingCartItem = ShoppingCartItem(
                        id = DateTime().secondsSince1970 + 1, // Mock ID derived from the current time
                        product = quotaTicketProduct,
                        quantity = ceil(requiredQuotaCredits / product.totalCredit.toDouble()).toInt(),
                        isArtificial = true // Mark the quota ticket as artificial so that a user cannot remove the item
                    )

                    currentShoppingCart.addToShoppingCart(tempShoppingCartItem)

                    // Internal Error because of missing quota purchase information
                } else {
                    // This returns in the middle of the loop, so items added for earlier
                    // combinations stay in the cart and the total price is not updated.
                    return TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "ActiveChildProduct or QuotaTicket information missing"
                    )
                }
            }
        }

        // The total is recomputed once, after all artificial items were removed and added again.
        currentShoppingCart.updateTotalPrice()

        return null
    }

}
