/*
 * Prepares and checks products for the "FIRST" tariff. It builds a blueprint's option lists, finds
 * the catalogue product that a submitted form came from, and rebuilds a product from an earlier
 * ticket so it can be bought again. It also resolves which child product is active and loads that
 * child's ticket details from the EFA backend. validateProduct and setUpActiveChildProduct both
 * work on the same Product instance. setUpActiveChildProduct records its outcome by setting the
 * product's activeChildProduct and mainTicketDetail, and returns only an error or null.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonObject

import net.belteria.common.util.DateTime
import net.belteria.efa.model.EFA
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdProductInstanceProductionOption
import net.belteria.ticketing.RelationIdStopZoneProductionOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.error.productDataFormError
import net.belteria.ticketing.extension.getPrice
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.generators.productoptions.ProductOptionGenerator
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.provider.network.TicketingEfaNetworkProvider

class FirstTariffValidator : TariffValidator() {
    /**
     * Compared case-insensitively with a product's tariff when picking the product to repurchase,
     * so a tariff of "first" also matches.
     */
    override val tariffKey: String = "FIRST"
    override fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): MutableList<ProductOption> {
        val configurableAndCustomOptions = mutableListOf<ProductOption>()
        // The generator is chosen by the blueprint's tariff. Only price level and passenger type
        // become configurable options, and a null from either call leaves that option out, so the
        // list may be empty.
        val generator = ProductOptionGenerator.getGenerator(blueprintObject.tariff)
        var priceLevelOption = generator.generatePriceLevelOption(blueprintListObject, blueprintObject.childProducts,
            null, true)
        priceLevelOption?.let { configurableAndCustomOptions.add(it) }
        val passengerTypeOption = generator.generatePassengerTypeOption(blueprintListObject, blueprintObject.childProducts, true)
        passengerTypeOption?.let { configurableAndCustomOptions.add(it) }
        return configurableAndCustomOptions
    }

    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): MutableList<ProductOption> {
        val customProductOptions = mutableListOf<ProductOption>()
        // Origin stop, date/time and ticket holder are added in that order, each only when the
        // generator returns one.
        val generator = ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)
        val originStopOption = generator.generateOriginStopOption(blueprintListObject)
        originStopOption?.let { customProductOptions.add(it) }
        val dateTimeOption = generator.generateDateTimeOption(blueprintListObject, isExternal)
        dateTimeOption?.let { customProductOptions.add(it) }
        val ticketHolderOption = generator.generateTicketHolderOption(blueprintListObject)
        ticketHolderOption?.let { customProductOptions.add(it) }
        return customProductOptions
    }

    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        val formEfaId = productDataForm.efaId
        // Matches on an efaId prefix followed by "_" or "-", and the first match in list order
        // wins. For example, a product "12" matches form ids "12_3" and "12-3" but not "123". With
        // no match the result is null.
        return productList.find {
            formEfaId.startsWith("${it.efaId}_") || formEfaId.startsWith("${it.efaId}-")
        }
    }

    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, TicketingError?>{
        // The product must have the ticket's class as its efaId and this tariff. Otherwise no
        // product is returned, only a NoMatchingProduct form error.
        val matchingProduct = originalProductList.find {
            it.efaId == myTicket.ticketClass && it.tariff.equals(tariffKey, true)
        } ?: return null to TicketingError.productDataFormError(
            ProductDataFormErrorCodes.NoMatchingProduct.code,
            "There isn't a matching product")
        // Each option type handled below is copied into a fresh list, some of them prefilled from
        // the ticket. Options of any other type fall into the empty else branch and are dropped.
        val customOptions = mutableListOf<ProductOption>()
        matchingProduct.allProductOptions().forEach { option ->
            when(option){
                is DateTimeProductOption -> {
                    customOptions.add(option.copy())
                }
                is PriceLevelProductionOption -> {
                    // The price level choice is narrowed to the ticket's own level and
                    // preselected. A ticket at level 3 offers only level 3.
                    val actualData = PriceLevel(value = myTicket.priceLevel)
                    customOptions.add(option.copy(availablePriceLevels = listOf(
                        PriceLevel(value = myTicket.priceLevel)
                    ), actualData = actualData))
                }
                is RelationIdStopZoneProductionOption -> {
                    customOptions.add(option.copy())
                }
                is RelationIdProductInstanceProductionOption -> {
                    val updatedOption = option.copy()
                    // Instances are requested with the ticket's price level, ticket class and
                    // lowercased tariff. If the request yields null, the copied option keeps its
                    // original data list, price level and selection.
                    val efaNetshowProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
                    val productInstances = efaNetshowProvider.requestProductInstance( myTicket.priceLevel, myTicket.ticketClass, myTicket.tariff.lowercase())
                    if (productInstances != null) {
                        updatedOption.availableDataList = productInstances
                        updatedOption.priceLevel = myTicket.priceLevel
                        if (myTicket is PurchasedMyTicket) {
                            // Preselects the instance in the ticket's area. find gives null when
                            // no instance has that area number, which leaves nothing selected.
                            updatedOption.actualData = productInstances.find { productInstance -> productInstance.areaNumber == (myTicket).areaNumber }
                        }
                    }
                    customOptions.add(updatedOption)
                }
                is StartStopProductOption -> {
                    // Only purchased tickets know their origin, so other tickets get an empty
                    // stop. The old origin becomes the selected stop.
                    val oldOriginOid = if (myTicket is PurchasedMyTicket) {
                        myTicket.origin
                    } else {
                        ""
                    }
                    val oldOriginName = if (myTicket is PurchasedMyTicket) {
                        myTicket.originName
                    } else {
                        ""
                    }
                    val oldOrigin = TicketStop(id = oldOriginOid, name = oldOriginName)
                    customOptions.add(option.copy(actualData = oldOrigin))
                }
                is PassengerInfoProductOption -> {
                    customOptions.add(option.copy())
                }
                is ProductNumberProductOption -> {
                    customOptions.add(option.copy())
                }
                is PassengerCountProductOption -> {
                    val id =  if(myTicket is PurchasedMyTicket){
                        // Takes the last character of the ticket id as a digit, so an id ending in
                        // '4' gives 4. ticketId must not be empty, because last() throws on an
                        // empty string.
                        myTicket.ticketId.last() - '0'

                    }else{
                        null
                    }
                    customOptions.add(option.copy(
                        actualData = id ))
                }
                else -> {}
            }
        }

        //Keep only child products that offer the ticket's price level
        val filteredChildProducts = matchingProduct.childProducts.filter {
            // A child with price levels 1 and 2 stays for a ticket at level 2. A child with no
            // price levels is always removed.
            it.priceLevels.map { l -> l.value }.contains(myTicket.priceLevel)
        }
        // Only the rebuilt options are kept.
        val newProduct = matchingProduct.copy(
            configurableOptions = listOf(), customOptionalOptions = listOf(), customRequiredOptions = customOptions,
            childProducts = filteredChildProducts)
        return Pair(newProduct, null)
    }

    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): TicketingError?{
        // The permission check runs only when login parameters are given, and its first error is
        // returned as is. When no check fails, the result is null.
        if (loginParameters != null) {
            checkPermissions(product, loginParameters, personalizationBackend)?.let {
                return it
            }
        }
        if (isDirectPurchase) {
            setSelectedChild(product)
        }
        return null
    }

    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?
    ): TicketingError?{
        // A direct purchase of a product with no children uses the product itself as its active
        // child, built from its main ticket detail. A price is set only when that detail has a
        // gross price.
        if (isDirectPurchase && product.childProducts.isEmpty()) {
            product.activeChildProduct = ChildProduct(
                efaId = product.efaId,
                name = product.name,
                ticketDetail = product.mainTicketDetail
            )
            product.mainTicketDetail?.priceBrutto?.let {
                product.activeChildProduct!!.price = product.mainTicketDetail.getPrice()
            }
        } else {
            val purchaseTimeOption = product.getProductOption<DateTimeProductOption>()
            var result: Pair<ChildProduct?, TicketingError?>? = null
            // A child is looked up on every direct purchase and otherwise only when none is active
            // yet. A lookup error is returned at once. A direct purchase that resolves no child
            // fails with NotValidCombination and an empty message.
            if (isDirectPurchase || product.activeChildProduct == null) {
                result = getActiveChildProduct(product)
                result?.second?.let { return it }
                if (isDirectPurchase) {
                    if (result?.first == null) {
                        return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
                    }
                }
            }
            logger.debug { "activechild result=${result?.first}" }
            // Details are fetched on every non-direct call. For a direct purchase they are fetched
            // only when the resolved child differs from the current one, so repeating the same
            // selection makes no EFA request.
            if (!isDirectPurchase || product.activeChildProduct?.efaId != result?.first?.efaId) {
                // A non-direct call keeps the child that is already active and uses the lookup
                // result only if none is set.
                val activeChildProduct = if (!isDirectPurchase && product.activeChildProduct != null) {
                    product.activeChildProduct
                } else {
                    result?.first
                }
                logger.debug { "tempactivechild !=null ->${activeChildProduct != null}" }
                // Requires efaBackend to be non-null here, and a child to have been found.
                // Otherwise the !! checks throw. Without an order date on the product, a new
                // DateTime() is used.
                val efaProvider: TicketingEfaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
                val ticketDetailPair = efaProvider.requestTicketDetails(
                    product.tariff ?: "",
                    activeChildProduct!!.efaId,
                    purchaseTimeOption?.orderDateTime ?: DateTime()
                )
                // Returning here leaves the product's current child and main ticket detail
                // unchanged.
                ticketDetailPair.second?.let { return ticketDetailPair.second }
                val activeChildProduct2 = activeChildProduct.copy(
                    ticketDetail = ticketDetailPair.first, price = ticketDetailPair.first.getPrice()
                )
                // The product's main ticket detail is replaced by the child's fetched detail, and
                // the child gets its price from that detail.
                product.mainTicketDetail = ticketDetailPair.first
                product.activeChildProduct = activeChildProduct2
            }
        }
        // The credit check runs only when a child is active and totalCredit is greater than 1, so
        // a totalCredit of 1 or null skips it. It needs a non-null efaBackend, and its outcome
        // never changes the null returned below.
        if (product.activeChildProduct != null && product.totalCredit?.let { it > 1 } == true) {
            checkAndAdjustAvailableCredit(product, efaBackend!!, shopBackend, loginParameters, shoppingCart)
        }
        return null //without error
    }

}
