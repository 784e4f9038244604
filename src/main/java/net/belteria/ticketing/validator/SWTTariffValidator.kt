/*
 * Prepares and checks products under the SWT tariff. It builds blueprint options, matches a form
 * or a past ticket to a catalogue product, and validates direct purchases. For those it asks the
 * EFA network provider for the relation between origin and destination. It turns the answer into
 * product instances, a price level and route areas, and then resolves the active child product
 * with its ticket details. validateProduct keeps a copy of the last product it finished in
 * previouslyValidatedProduct, so its outcome depends on which product this same instance validated
 * before.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonObject
import net.belteria.common.util.DateTime
import net.belteria.efa.model.EFA
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.EndStopProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdProductInstanceProductionOption
import net.belteria.ticketing.RelationIdStopZoneProductionOption
import net.belteria.ticketing.RouteAreasProductOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.TargetZoneNameProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.ProductInstance
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.error.productDataFormError
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.generators.productoptions.ProductOptionGenerator
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.provider.network.TicketingEfaNetworkProvider

/**
 * One instance carries validation state between calls, so validating different products on a
 * shared instance makes each call compare against the other product's stops.
 */
class SWTTariffValidator : TariffValidator() {

    /**
     * Compared with equals(..., true), so a product tariff of "swt" or "Swt" also matches.
     */
    override val tariffKey: String = "SWT"

    // keep track of validated product to determine if there were changes and availableData has to be refetched
    private var previouslyValidatedProduct: Product? = null

    /**
     * Each generator call returns null when the blueprint JSON has no data for that option, and
     * that option is then left out. The list keeps the order of the calls below.
     */
    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean,
    ): List<ProductOption> {

        val options = mutableListOf<ProductOption>()
        // With a null parentBlueprint the generator is looked up with a null tariff.
        val generator = ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)

        generator.generateOriginStopOption(blueprintListObject)
            ?.let { options.add(it) }

        generator.generateDestinationStopOption(blueprintListObject)
            ?.let {
                options.add(it)
                // The product-instance option is only added next to a destination stop, so the
                // relation lookup in validateProduct exists only for products with an end stop.
                options.add(RelationIdProductInstanceProductionOption())
            }

        generator.generateRouteAreasProductOption(blueprintListObject)
            ?.let { options.add(it) }

        // Child products are passed along so the generator can take the selectable price levels
        // from them.
        generator.generatePriceLevelOption(
            blueprintListObject,
            parentBlueprint?.childProducts
        )
            ?.let { options.add(it) }

        generator.generateDateTimeOption(blueprintListObject, isExternal)
            ?.let { options.add(it) }

        generator.generateOriginZoneIdOption(blueprintListObject)
            ?.let { options.add(it) }

        generator.generateOriginZoneNameOption(blueprintListObject)
            ?.let { options.add(it) }

        generator.generateTargetZoneIdOption(blueprintListObject)
            ?.let { options.add(it) }

        generator.generateTargetZoneNameOption(blueprintListObject)
            ?.let { options.add(it) }

        generator.generateProductNumberOption(blueprintListObject)
            ?.let { options.add(it) }

        generator.generateTicketHolderOption(blueprintListObject)
            ?.let { options.add(it) }

        return options
    }

    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean,
    ): Product? {
        // An empty efaId returns null before split, so no product can match on an empty first
        // segment.
        if (productDataForm.efaId.isEmpty()) return null
        // Only the part before the first hyphen is compared, so a form efaId "123-4" matches a
        // product with efaId "123". If several products match, the first one in productList wins.
        return productList.filter { product ->
            productDataForm.efaId.split("-")[0] == product.efaId && product.tariff.equals(tariffKey, true)
        }.firstOrNull()
    }

    /**
     * Rebuilds a catalogue product from a past ticket so it can be bought again. The pair holds
     * either the product or an error, never both.
     */
    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA,
    ): Pair<Product?, TicketingError?> {
        // Products are matched on the ticket's ticketClass instead of efaId prefixes. The run
        // block returns from the whole function, so a missing match ends with the
        // NoMatchingProduct error.
        val originalProduct = originalProductList.filter {
            it.efaId == myTicket.ticketClass && it.tariff.equals(tariffKey, true)
        }.firstOrNull() ?: TicketingError.productDataFormError(
            ProductDataFormErrorCodes.NoMatchingProduct.code, "There isn't a matching product"
        ).run { return Pair(null, this) }

        // Only the option types listed in the when are carried over, and every other option of the
        // original product is dropped.
        val newProductOptions = mutableListOf<ProductOption>().apply {
            originalProduct.allProductOptions().forEach { option ->
                when (option) {
                    is DateTimeProductOption -> this.add(option.copy())
                    is PriceLevelProductionOption ->
                        this.add(
                            option.copy(
                                availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel)),
                                actualData = PriceLevel(myTicket.priceLevel)
                            )
                        )
                    is RelationIdStopZoneProductionOption -> this.add(option.copy())
                    is RelationIdProductInstanceProductionOption -> {
                        // The copy is filled from a network request for each product-instance
                        // option. If the request returns null, the option keeps the values copied
                        // from the catalogue product.
                        val newOption = option.copy()
                        val efaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
                        efaNetworkProvider.requestProductInstance(
                            priceLevel = myTicket.priceLevel,
                            productId = myTicket.ticketClass,
                            tariffAuthority = myTicket.tariff.lowercase(),
                        )?.let { productInstances ->
                            newOption.availableDataList = productInstances
                            // The price level is locked to the ticket's own level, in line with
                            // the price-level option above, which offers only that one level.
                            newOption.priceLevel = myTicket.priceLevel
                            if (myTicket is PurchasedMyTicket) {
                                // Only purchased tickets preselect an instance, namely the one
                                // whose areaNumber equals the ticket's. When no instance matches,
                                // actualData becomes null.
                                newOption.actualData = productInstances.find { pI ->
                                    pI.areaNumber == myTicket.areaNumber
                                }
                            }
                        }
                        this.add(newOption)
                    }
                    is StartStopProductOption -> this.add(
                        option.copy(
                            actualData = if (myTicket is PurchasedMyTicket) {
                                TicketStop(
                                    myTicket.origin,
                                    myTicket.originName
                                )
                            } else {
                                // Tickets that were not purchased get a start stop with an empty
                                // id and name, so the customer picks the stop again.
                                TicketStop("", "")
                            }
                        )
                    )
                    is PassengerInfoProductOption -> this.add(option.copy())
                    is ProductNumberProductOption -> this.add(option.copy())
                    is PassengerCountProductOption ->
                        this.add(
                            option.copy(
                                actualData = if (myTicket is PurchasedMyTicket) {
                                    // The passenger count is read from the last character of
                                    // ticketId as a digit. For example, an id ending in '3' gives
                                    // '3' - '0' = 3.
                                    myTicket.ticketId.last() - '0'
                                } else {
                                    null
                                }
                            )
                        )
                    else -> {}
                }
            }
        }

        // Only child products that list the ticket's price level among their priceLevels are kept.
        val newChildProducts = filterChildProductsBasedOnPriceLevel(
            priceLevel = myTicket.priceLevel,
            originalProduct = originalProduct,
        )
        // Configurable and optional options are cleared, so the rebuilt product exposes only the
        // required options built above.
        return Pair(
            originalProduct.copy(
                customRequiredOptions = newProductOptions,
                configurableOptions = emptyList(),
                customOptionalOptions = emptyList(),
                childProducts = newChildProducts,
            ), null
        )
    }

    /**
     * Logged-in callers are checked for permissions first, and any permission error is returned
     * before anything else. After that, products that are not direct purchases pass unchecked.
     */
    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): TicketingError? {
        if (loginParameters != null) {
            val permissionsError = this.checkPermissions(
                product = product,
                loginParameters = loginParameters,
                personalizationBackend = personalizationBackend,
            )
            if (permissionsError != null) return permissionsError
        }

        // validation only needed for direct purchases
        if (!isDirectPurchase) return null

        val dateTimeOption: DateTimeProductOption? = product.getProductOption()
        val originOption: StartStopProductOption? = product.getProductOption()
        val destinationOption: EndStopProductOption? = product.getProductOption()
        val priceLevelOption: PriceLevelProductionOption? = product.getProductOption()
        val multipurposeOption: RelationIdProductInstanceProductionOption? = product.getProductOption()
        val routeAreaOption: RouteAreasProductOption? = product.getProductOption()

        // If either stop is unset, validation ends with no error and previouslyValidatedProduct is
        // left unchanged.
        if(originOption == null || originOption.actualData == null || destinationOption == null || destinationOption.actualData == null) return null
        val origin = originOption.actualData!!
        val destination = destinationOption.actualData!!
        // Without a date-time option value, a freshly built DateTime() is used as the travel time
        // for the relation request.
        val travelTime: DateTime = dateTimeOption?.actualData ?: DateTime()

        // When origin or destination differs from the last validated product, the cached instances
        // and the chosen price level and route areas are cleared. The relation request below then
        // runs again for the new stops.
        if(previouslyValidatedProduct != null) {
            val previousOrigin = previouslyValidatedProduct?.getProductOption<StartStopProductOption>()?.actualData
            val previousDestination = previouslyValidatedProduct?.getProductOption<EndStopProductOption>()?.actualData

            if(previousOrigin != origin || previousDestination != destination) {
                multipurposeOption?.availableDataList = emptyList()
                multipurposeOption?.actualData = null
                priceLevelOption?.actualData = null
                routeAreaOption?.actualData = null
            }
        }

        // The relation is requested only while no instances are cached, that is, on the first
        // validation or after a stop change. Here efaBackend must not be null.
        if (multipurposeOption != null && multipurposeOption.availableDataList.isEmpty()) {
            val efaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
            val (relationResponse, requestError) = efaNetworkProvider.requestRelationOrigDest(
                origin = origin.id,
                destination = destination.id,
                tariff = product.tariff!!,
                productId = product.efaId,
                dateTime = travelTime,
            )

            // A transport error is passed through unchanged, while a missing response is reported
            // as NotValidCombination.
            if (requestError != null) return requestError

            if (relationResponse == null) {
                logger.error { "RELATIONORIGDEST returned no results!" }
                return TicketingError.fromErrorCode(TicketingErrorCodes.NotValidCombination)
            }
            // response -> productInstance
            val availableProductInstances = relationResponse.tickets.map { ticketDetail ->
                ProductInstance(
                    priceLevel = ticketDetail.priceLevel,
                    areaNumber = ticketDetail.zones.lastOrNull()?.id ?: "",
                    shortName = ticketDetail.ticket.id,
                    name = ticketDetail.zones.lastOrNull()?.name ?: "",
                    price = ticketDetail.ticket.priceBrutto
                )
            }

            // Each ticket of the response becomes an instance named after its last zone. A ticket
            // with no zones gets an empty areaNumber and an empty name.
            multipurposeOption?.availableDataList = availableProductInstances

            // Any earlier choice is reset, and an instance is chosen automatically only when
            // exactly one is offered.
            multipurposeOption?.actualData = null

            if (availableProductInstances.size ==  1) {
                multipurposeOption?.actualData = availableProductInstances.first()
            }
            // Route areas are rebuilt as [origin, destination]. Each entry joins the zones of the
            // product's tariff authority (the tariff in lowercase) with "/", so zones 1 and 2 give
            // "1/2". A stop with no zone information for that authority fails with NotValidStop.
            if(routeAreaOption != null) {
                val newRouteAreas = mutableListOf<RelationArea>()
                val originRouteNumbers = relationResponse.origin.zoneInformation.firstOrNull { z ->
                    z.authority == product.tariff.lowercase()
                }?.let { z -> z.zones.joinToString("/") } ?: return TicketingError.fromErrorCode(TicketingErrorCodes.NotValidStop)
                newRouteAreas.add(RelationArea(id = originRouteNumbers, name = originRouteNumbers))
                val destinationRouteNumbers = relationResponse.destination.zoneInformation.firstOrNull { z ->
                    z.authority == product.tariff.lowercase()
                }?.let { z -> z.zones.joinToString("/") } ?: return TicketingError.fromErrorCode(TicketingErrorCodes.NotValidStop)
                newRouteAreas.add(RelationArea(id = destinationRouteNumbers, name = destinationRouteNumbers))
                routeAreaOption.actualData  = newRouteAreas
            }
        }

        // setup price level and route area based on option
        multipurposeOption?.actualData?.let { actualData ->
            priceLevelOption?.let { option ->
                val selectedPriceLevel = actualData.priceLevel!!
                // The price level becomes the available level whose value equals the chosen
                // instance's level, or null when none of the offered levels has that value.
                option.actualData = option.availablePriceLevels.find { priceLevel ->
                    priceLevel.value == selectedPriceLevel
                }
            }
            // The chosen instance's area is inserted at index 1, so [origin, destination] becomes
            // [origin, area, destination]. If a middle entry already exists, it is removed first,
            // so repeated validation replaces the area instead of adding more.
            if(routeAreaOption != null) {
                var newRouteAreas: MutableList<RelationArea>? = null
                routeAreaOption.actualData?.toMutableList()?.apply {
                    if(this.size > 2) {
                        this.removeAt(1)
                    }
                    this.add(1, RelationArea(id = actualData.areaNumber, name = actualData.name))

                    newRouteAreas = this
                }
                // If route areas were null, newRouteAreas stays null and the option is set to
                // null.
                routeAreaOption.actualData = newRouteAreas
            }
        }

        // The snapshot is what the next call compares stops against. The selected child is then
        // cleared so that setSelectedChild picks it again from the updated options.
        previouslyValidatedProduct = product.copy()
        product.selectedChild = null
        setSelectedChild(product)
        return null
    }

    /**
     * Products that are not direct purchases, and products that have children, go through child
     * selection. A direct purchase without children stands in as its own child.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?,
    ): TicketingError? {
        val dateTimeOption: DateTimeProductOption? = product.getProductOption()

        if (!isDirectPurchase || product.childProducts.isNotEmpty()) {

            // determine the active child only for direct purchases or when none is set yet
            val productLogicResult = if (isDirectPurchase || product.activeChildProduct == null) {
                getActiveChildProduct(product)
            } else {
                null
            }

            productLogicResult?.second?.let { error -> return error }

            // In a direct purchase, finding no child means the chosen options fit no child
            // product, which is reported as NotValidCombination with an empty message.
            if (isDirectPurchase && productLogicResult?.first == null) {
                return TicketingError(
                    code = TicketingErrorCodes.NotValidCombination.code,
                    message = "",
                )
            }

            logger.debug { "activechild result=${productLogicResult?.first.toString()}" }

            // localActiveChild is the active child used for this run:
            // the existing one when not purchasing directly, otherwise the newly determined one
            val localActiveChild: ChildProduct? = if (!isDirectPurchase && product.activeChildProduct != null) {
                product.activeChildProduct
            } else {
                productLogicResult?.first
            }

            // Children are compared by efaId. When both the old and the new child are null, the
            // child counts as unchanged.
            val activeChildUnchanged = product.activeChildProduct?.efaId == productLogicResult?.first?.efaId

            // Ticket details are always fetched outside direct purchases, but in a direct purchase
            // only when the active child changed, which avoids a request when the child is the
            // same.
            if (!isDirectPurchase || !activeChildUnchanged)  {
                logger.debug { "tempactivechild !=null ->${localActiveChild != null}" }
                val ticketingProvider: TicketingEfaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
                val (ticketDetails, requestError) = ticketingProvider.requestTicketDetails(
                    product.tariff ?: "",
                    localActiveChild!!.efaId,
                    dateTime = dateTimeOption?.orderDateTime ?: DateTime(),
                )

                if (requestError != null) return requestError

                // The price comes from the gross price in the ticket details, or 0.0 when no
                // details were returned.
                val activeChild = localActiveChild.copy(
                    price = Price(ticketDetails?.priceBrutto ?: 0.0),
                    ticketDetail = ticketDetails
                )
                product.mainTicketDetail = ticketDetails
                product.activeChildProduct = activeChild
            }

        } else if (isDirectPurchase) {

            // The pseudo child reuses the product's efaId, name and main ticket details. Its price
            // is set only when a gross price is known.
            val pseudoChildProduct = ChildProduct(efaId = product.efaId, name = product.name, ticketDetail = product.mainTicketDetail)
            product.activeChildProduct = pseudoChildProduct
            if (product.mainTicketDetail?.priceBrutto != null) {
                product.activeChildProduct!!.price = Price(product.mainTicketDetail!!.priceBrutto)
            }
        }

        // Available credit is checked only for products with more than one credit and an active
        // child. In that case efaBackend must not be null.
        if (product.activeChildProduct != null && product.totalCredit > 1) {
            this.checkAndAdjustAvailableCredit(
                product = product,
                efaBackend = efaBackend!!,
                shopBackend = shopBackend,
                loginParameters = loginParameters,
                shoppingCart = shoppingCart,
            )
        }
        return null
    }

    /**
     * Children are kept when any of their price levels has the given value. A child with an empty
     * priceLevels list never passes.
     */
    private fun filterChildProductsBasedOnPriceLevel(
        priceLevel: String?,
        originalProduct: Product,
    ): List<ChildProduct> =
        originalProduct.childProducts.filter { c ->
            c.priceLevels.map { l -> l.value }.contains(priceLevel)
        }
}
