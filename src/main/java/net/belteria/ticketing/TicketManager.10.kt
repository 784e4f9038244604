package net.belteria.ticketing

import kotlin.math.ceil
import net.belteria.common.util.DateTime
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.data.shop.ShoppingCartItem
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.shop.QuotaTicketInfo
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider

abstract class TicketManager {

    companion object {
        // create singleton shopping cart
        private val currentShoppingCart = ShoppingCart()
    }

    private var shopBackend: ShopBackend? = null

    // Replaces the artificial cart items by charging items for the units of the
    // multi unit tickets in the cart that the known quota does not cover.
    private suspend fun adjustMultiUnitShoppingCartItems(): TicketingError? {
        // Without login parameters there is no known quota, so every unit in the cart is charged.
        val knownQuotaTicketInfoResult = if (getLoginParameters() != null)
            DefaultShopNetworkProvider(shopBackend!!)
                .requestQuotaTicketInfo(getLoginParameters()!!.accessToken)
        else null
        // A failed quota request is returned before the cart is touched.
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
            // Artificial items are removed before the totals are computed, so charging items from
            // an earlier run are not counted again. filter builds a new list, so removing from the
            // cart while iterating it is possible.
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
                // Key for the tickets that share one quota: the distinct default and option
                // product ids, sorted and joined with "#". For example, ids B, A, A give "A#B". If
                // there are no ids, the product's efaId is used instead.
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
                Pair(
                    basicTicketIdentifier,
                    it.product.activeChildProduct?.ticketDetail?.properties?.numberOfUnits ?: 0
                )
            }
            .groupBy { it.first }
            .mapValues {
                // Sums the units of all cart items that share one identifier, e.g. two items of 5
                // units give 10.
                it.value.fold(0) { acc, i -> acc + i.second }
            }

        currentQuota.forEach { currentQuota ->

            val exampleProductForBasicTicket = currentShoppingCart.shoppingCartItems.map {
                it.product
            }.firstOrNull {
                // The example product is the first cart product whose chargingTicketId appears as
                // a substring of the identifier key.
                currentQuota.key.contains(
                    it.activeChildProduct?.quotaPurchaseInfo?.chargingTicketId.toString()
                )
            }
            // Returning here stops the loop. Charging items already added for earlier identifiers
            // stay in the cart.
            if (exampleProductForBasicTicket == null) {
                logger.error {
                    "Missing `exampleProductForBasicTicket` for tickets with basicTicketId: ${currentQuota.key}"
                }
                return TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "Missing `exampleProductForBasicTicket`"
                )
            }

            val knownUnits =
                (
                    exampleProductForBasicTicket!!.activeChildProduct!!.ticketDetail!!.properties!!.tariffProductDefault?.map {
                        // Product ids with no known quota count as 0 units.
                        knownQuotaTicketInfo[it.productId] ?: 0
                    } ?: emptyList()
                )
                    .plus(
                        (exampleProductForBasicTicket!!.activeChildProduct!!.ticketDetail!!.properties!!.tariffProductOption?.map {
                            knownQuotaTicketInfo[it.productId] ?: 0
                        } ?: emptyList())
                    )
                    .sum()

            // Units the known quota does not cover. For example, 10 units in the cart with 4 known
            // gives 6. A value of zero or below adds nothing.
            val neededUnits = currentQuota.value.toDouble() - knownUnits
            if (neededUnits > 0) {
                val product = exampleProductForBasicTicket.activeChildProduct?.quotaPurchaseInfo?.let {
                    Product(
                        exampleProductForBasicTicket.tariff,
                        exampleProductForBasicTicket.tariffDisplay,
                        it.chargingTicketId,
                        chargingTicketName = it.chargingTicketName,
                        childProducts = emptyList(),
                        tariffZones = emptyList(),
                        passengerTypes = emptyList(),
                        additionalProducts = emptyList(),
                        totalCredit = exampleProductForBasicTicket.totalCredit,
                        chargingTicketDetails = it.chargingTicketDetails,
                        activeChildProduct = ChildProduct(
                            productId = exampleProductForBasicTicket.efaId,
                            name = exampleProductForBasicTicket.name,
                            creditCost = it.pricePerCharge,
                            ticketDetail = it.chargingTicketDetails
                        )
                    )
                } ?: return TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "ActiveChildProduct or QuotaTicket information missing"
                )

                // Number of charging tickets needed, rounded up. The units per ticket are
                // totalCredit if above 1, else totalUnits, else 1. For example, 6 needed at 4 per
                // ticket gives ceil(1.5) = 2.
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

                val shoppingCartItem = ShoppingCartItem(
                    productReference = DateTime().secondsSince1970 + 1,
                    quantity = quantity,
                    product = product,
                    isArtificial = true
                )

                // The item is marked artificial, so the next call removes it and computes it
                // again.
                currentShoppingCart.addToShoppingCart(shoppingCartItem)
            }
        }
        // null means the adjustment succeeded.
        return null
    }
}
