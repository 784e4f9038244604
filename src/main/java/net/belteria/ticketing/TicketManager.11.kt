package net.belteria.ticketing

import net.belteria.ticketing.data.DefaultProductDataForm
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.error.productDataFormError
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.validator.TariffValidator

abstract class TicketManager(
) {
    companion object {
        /**
         * Held in the companion object, so every TicketManager instance shares this one cart.
         */
        private val currentShoppingCart: ShoppingCart = ShoppingCart()
    }

    private var shopBackend: ShopBackend? = null
    private val tariffValidators: List<TariffValidator> = listOf()

    suspend fun getProductFromMyTicket(myTicket: MyTicket): LibResult<Product> {
        val (productList, _) = internalGetProductList()

        if (productList.isNullOrEmpty()) {
            return LibResult(
                null,
                TicketingError(TicketingErrorCodes.InternalError.code, "Product list is not available"),
                null
            )
        }

        // The tariff is matched case-insensitively, and if several validators share a key, the
        // last one in the list wins.
        val validator = tariffValidators.findLast { myTicket.tariff.equals(other = it.getTariffKey(), ignoreCase = true) }
            ?: return LibResult(
                null,
                TicketingError.productDataFormError(
                    ProductDataFormErrorCodes.NotValidTariff.code,
                    "Tariff is not valid or available"
                ),
                null
            )

        val productDataForm = DefaultProductDataForm(
            tariff = myTicket.tariff,
            ticketID = myTicket.ticketId
        )

        // A product that cannot be bought directly is rejected before the validator is asked to
        // repurchase it.
        val originalProduct = getOriginalProduct(
            productDataForm = productDataForm,
            productList = productList,
            isDirectPurchase = true
        ) ?: return LibResult(
            null,
            TicketingError(TicketingErrorCodes.NotDirectlyPurchasableProduct.code, ""),
            null
        )

        val (p, e) = validator.repurchaseProductFromMyTicket(
            myTicket = myTicket,
            productList = productList,
            efa = getEfa(),
        )

        val product = p
        val pe = e

        // A validator error takes precedence even when a product was also returned.
        return if (pe != null) {
            LibResult(null, pe, null)
        } else if (product != null) {
            LibResult<Product>(product, null, null).apply {
                valueSerializer = Product.serializer()
            }
        } else {
            LibResult(
                null,
                TicketingError(TicketingErrorCodes.InternalError.code, ""),
                null
            )
        }
    }

    /**
     * Reprices the multi-trip cart items against the remaining quota of already purchased tickets,
     * in cart order. Each qualifying item becomes free if enough quota is left, and otherwise
     * costs the full main ticket price.
     */
    private suspend fun adjustMultiTripShoppingCartItems(): TicketingError? {
        val productProvider = DefaultShopNetworkProvider(shopBackend!!)
        val result = productProvider.requestPurchasedTicketsV2(
            null,
            null,
            null,
            null,
            1,
            1,
            getLoginParameters()!!.accessToken,
            false
        )

        val allTickets = result.orderResults
        val networkError = result.error

        val adjustedChildrenMap = mutableMapOf<String, Int>()
        for (item in currentShoppingCart.shoppingCartItems) {
            // A credit above 1 counts as the unit count; otherwise totalUnits is used, and 1 when
            // that is absent.
            val units = if (item.product.totalCredit > 1) {
                item.product.totalCredit
            } else {
                item.product.mainTicketDetail?.properties?.totalUnits ?: 1
            }

            // only multi-trip products without MULTIUNITS validity are adjusted
            if (units > 1 && "MULTIUNITS" != item.product.mainTicketDetail?.timeValidity) {
                // The map is rebuilt for each item, so each item's quota comes only from purchased
                // tickets and from the cart items ahead of it.
                adjustedChildrenMap.clear()

                val areaMaster = item.product.mainTicketDetail?.properties?.validityCondition
                val cost = item.product.mainTicketDetail?.properties?.numberOfUnits ?: 1

                if (allTickets != null) {
                    // Tickets whose id is "storno" carry no usable quota.
                    val ticketIds = allTickets.flatMap { it.tickets }.filter { it.ticketId != "storno" }

                    for (ticket in ticketIds) {
                        var efaId = ticket.ticketId!!

                        // An id listed in the area master is pooled under that list's first id.
                        areaMaster?.ticketIds?.let {
                            if (it.isNotEmpty() && it.contains(ticket.ticketId)) {
                                efaId = it[0]
                            }
                        }

                        // For this type the key is "ticketId;areaNumber", which replaces any
                        // pooled id, so the same ticket in different areas is kept apart.
                        if (areaMaster != null && areaMaster.type == "PRICELEVEL_AND_RELATION") {
                            efaId = "${ticket.ticketId};${ticket.details!![0].areaNumber!!}"
                        }

                        // sum up the remaining quota per ticket id
                        if (adjustedChildrenMap.containsKey(efaId)) {
                            // The remaining quota is allowed minus used. For example, tickets with
                            // 10/4 and 5/5 under one key leave 6.
                            adjustedChildrenMap[efaId] = adjustedChildrenMap[efaId]!! + (ticket.allowedQuota!! - ticket.usedQuota!!)
                        } else {
                            adjustedChildrenMap[efaId] = ticket.allowedQuota!! - ticket.usedQuota!!
                        }
                    }
                }

                for (position in currentShoppingCart.shoppingCartItems) {
                    val positionUnits = if (position.product.totalCredit > 1) {
                        position.product.totalCredit
                    } else {
                        position.product.mainTicketDetail?.properties?.totalUnits ?: 1
                    }
                    if (positionUnits <= 1 || "MULTIUNITS" == position.product.mainTicketDetail?.timeValidity) {
                        continue
                    }

                    // Items ahead of the current one consume quota first, so earlier positions get
                    // the free units.
                    if (position === item) {
                        // only items before the current one are counted
                        break
                    }
                    var efaId = position.product.activeChildProduct!!.efaId
                    if (areaMaster != null) {
                        areaMaster.ticketIds.let {
                            if (it != null && it.isNotEmpty()) {
                                if (it.contains(position.product.activeChildProduct!!.efaId)) {
                                    efaId = it[0]
                                }
                            }
                        }
                    }
                    if (areaMaster != null && areaMaster.type == "PRICELEVEL_AND_RELATION") {
                        efaId = "${position.product.activeChildProduct!!.efaId};${position.product.activeChildProduct!!.areaNumber!!}"
                    }
                    val currentMargin = if (adjustedChildrenMap.containsKey(efaId)) {
                        adjustedChildrenMap[efaId]!!
                    } else {
                        0
                    }
                    // An unknown key, or one at zero, is treated as a freshly bought ticket. For
                    // example, 10 units with a cost of 2 leaves 8.
                    if (currentMargin == 0) {
                        adjustedChildrenMap[efaId] = positionUnits - cost
                    } else {
                        adjustedChildrenMap[efaId] = adjustedChildrenMap[efaId]!! - cost
                    }
                }

                // Area-master items are keyed by the first listed id only. The continue skips the
                // per-child lookup below.
                if (areaMaster != null) {
                    val list = areaMaster.ticketIds
                    if (list != null && list.isNotEmpty()) {
                        val shorterId = list[0]

                        var margin = 0 + if (adjustedChildrenMap.containsKey(shorterId)) {
                            adjustedChildrenMap[shorterId]!!
                        } else {
                            0
                        }

                        item.product.activeChildProduct!!.remainingQuota = margin

                        // For example, a margin of 6 and a cost of 2 make the item free. A margin
                        // of 1 means it is charged, and the map then holds the new ticket's units
                        // minus cost.
                        if (margin >= cost) {
                            item.product.activeChildProduct!!.price = Price(priceBrutto = 0.0)
                        } else {
                            item.product.activeChildProduct!!.price = Price(priceBrutto = item.product.mainTicketDetail!!.priceBrutto)
                            // The charged item is counted as a new ticket whose spare units are
                            // available to later lookups.
                            adjustedChildrenMap[shorterId] = units - cost
                        }
                        continue
                    }
                }

                // The key is built the same way as the purchased-ticket keys above, so the lookup
                // can match.
                var childEfaId: String = item.product.activeChildProduct!!.efaId
                if (areaMaster != null && areaMaster.type == "PRICELEVEL_AND_RELATION") {
                    childEfaId = "${item.product.activeChildProduct!!.efaId};${item.product.activeChildProduct!!.areaNumber!!}"
                }

                if (adjustedChildrenMap.containsKey(childEfaId)) {
                    val margin = adjustedChildrenMap[childEfaId]!!
                    if (margin >= cost) {
                        item.product.activeChildProduct!!.remainingQuota = margin
                        item.product.activeChildProduct!!.price = Price(priceBrutto = 0.0)
                    } else {
                        item.product.activeChildProduct!!.price = Price(priceBrutto = item.product.mainTicketDetail!!.priceBrutto)
                        adjustedChildrenMap[childEfaId] = units - cost
                    }
                } else {
                    // -1 marks a child with no matching purchased or earlier cart ticket. Its
                    // price is left unchanged.
                    item.product.activeChildProduct!!.remainingQuota = -1
                }
            }
        }

        return null
    }
}
