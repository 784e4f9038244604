/*
 * Implements the MVV-specific ticketing rules on top of the shared tariff validator: it builds the
 * blueprint's custom options, finds the catalogue product behind a form or a stored ticket, and
 * checks and fills a product before purchase. Product lookups match on the product's efaId and on
 * a tariff equal to tariffKey, ignoring case. validateProduct and setUpActiveChildProduct change
 * the given Product in place (zone names, price levels, active child, main ticket detail) and
 * report problems as a returned TicketingError rather than by throwing. Each EFA lookup builds a
 * new DefaultTicketingEfaNetworkProvider around the passed backend, so no network state is kept
 * between calls.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonObject
import net.belteria.common.util.DateTime
import net.belteria.efa.model.EFA
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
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
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.generators.productoptions.ProductOptionGenerator
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider

/**
 * Stateless apart from the inherited members it uses (logger and the permission, child and credit
 * helpers), so one instance can serve any number of products.
 */
open class MVVTariffValidator: TariffValidator() {
    /**
     * Compared case-insensitively against Product.tariff, so products tagged "mvv" or "Mvv" also
     * match.
     */
    override val tariffKey: String = "MVV"

    /**
     * The generator is chosen from the parent blueprint's tariff, and a null tariff is passed on
     * when there is no parent.
     */
    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): List<ProductOption> {
        val options: MutableList<ProductOption> = mutableListOf()
        val generator = ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)

        // Options are appended in a fixed order (origin stop, date/time, product number, ticket
        // holder), and a generator that returns null for an option leaves it out, so the list can
        // be shorter than four or empty.
        generator.generateOriginStopOption(blueprintListObject)?.let { options.add(it) }
        generator.generateDateTimeOption(blueprintListObject, isExternal)?.let { options.add(it) }
        generator.generateProductNumberOption(blueprintListObject)?.let { options.add(it) }
        generator.generateTicketHolderOption(blueprintListObject)?.let { options.add(it) }

        return options
    }

    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        // Only the part of the form's efaId before the first dash is compared against product
        // efaIds.
        val efaId = productDataForm.efaId

        if (efaId.isNotEmpty()) {
            // For "1234-5-x" this gives "1234", and an efaId without a dash is used whole; an
            // empty efaId never reaches here and yields null.
            val tempProductId = efaId.split("-")[0] // the product id is the part before the first '-'
            return productList.firstOrNull { it.efaId == tempProductId && it.tariff.equals(tariffKey, ignoreCase = true) }
        }

        return null
    }

    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, TicketingError?> {
        // The stored ticket's ticketClass plays the role of the product efaId; with no match the
        // repurchase stops with a NoMatchingProduct form error and no product.
        val originProduct = originalProductList.firstOrNull { product: Product ->
           product.efaId == myTicket.ticketClass && product.tariff.equals(tariffKey, ignoreCase = true)
        } ?: return null to TicketingError.productDataFormError(
            code = ProductDataFormErrorCodes.NoMatchingProduct.code,
            message = "There isn't a matching product"
        )

        // Collects only the option types handled below, which become the rebuilt product's
        // required options; any other option type falls into the empty else branch and is dropped.
        val productOption: MutableList<ProductOption> = mutableListOf()

        for (option in originProduct.allProductOptions()) {
            when(option) {
                is DateTimeProductOption -> {
                    productOption.add(option.copy())
                }

                is PriceLevelProductionOption -> {
                    // The price level is pinned to the ticket's own level, both as the only
                    // available choice and as the selected value.
                    val tempPriceLevel = PriceLevel(myTicket.priceLevel)
                    productOption.add(option.copy(availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel)), actualData = tempPriceLevel))
                }

                is RelationIdStopZoneProductionOption -> {
                    productOption.add(option.copy())
                }

                is RelationIdProductInstanceProductionOption -> {
                    // we select the right productInstance
                    val tempProductInstanceOption = option.copy()
                    // The product instances are fetched again for the ticket's price level, class
                    // and lowercased tariff; if the request returns null, the copied option keeps
                    // its original list and selection.
                    val efaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
                    val requestProductInstanceJson = efaNetworkProvider.requestProductInstance(myTicket.priceLevel, myTicket.ticketClass, myTicket.tariff.lowercase())
                    if (requestProductInstanceJson != null) {
                        tempProductInstanceOption.availableDataList = requestProductInstanceJson
                        tempProductInstanceOption.priceLevel = myTicket.priceLevel
                        if (myTicket is PurchasedMyTicket) {
                            // Only a purchased ticket carries an area number, so only then is an
                            // instance preselected, namely the first one whose areaNumber equals
                            // it; without a match the selection stays null.
                            tempProductInstanceOption.actualData = requestProductInstanceJson.firstOrNull { it.areaNumber == myTicket.areaNumber }
                        }
                    }

                    productOption.add(tempProductInstanceOption)
                }

                is StartStopProductOption -> {
                    // A ticket that is not a PurchasedMyTicket gets a TicketStop with empty id and
                    // name.
                    val originId = if (myTicket is PurchasedMyTicket) { myTicket.origin } else ""
                    val originName = if (myTicket is PurchasedMyTicket) { myTicket.originName } else ""
                    productOption.add(option.copy(actualData = TicketStop(originId, originName)))
                }

                is PassengerInfoProductOption -> {
                    productOption.add(option.copy())
                }

                is ProductNumberProductOption -> {
                    productOption.add(option.copy())
                }

                is PassengerCountProductOption -> {
                    // Char minus '0' gives the numeric value of the ticketId's last character,
                    // e.g. "AB-3" gives 3; last() throws on an empty ticketId, and non-purchased
                    // tickets set null.
                    val productNumber = if (myTicket is PurchasedMyTicket) { myTicket.ticketId.last() - '0' } else null
                    productOption.add(option.copy(actualData = productNumber))
                }
                else -> {}
            }
        }

        // update children
        val tempChildProduts = originProduct.childProducts.filter { it.priceLevels.map { l -> l.value }.contains(myTicket.priceLevel) }

        // Configurable and optional options are cleared so that only the rebuilt required options
        // apply, and children are limited to those listing the ticket's price level among their
        // priceLevels.
        val returnProduct = originProduct.copy(
            customRequiredOptions = productOption,
            configurableOptions = listOf(),
            customOptionalOptions = listOf(),
            childProducts = tempChildProduts
            )
        return returnProduct to null
    }

    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): TicketingError?{
        // check user/tenant specific permissions for the product
        if (loginParameters != null) {
            // A permission error from the inherited check ends validation before any product data
            // is touched.
            val error = checkPermissions(product, loginParameters, personalizationBackend)
            if (error != null) return error
        }
        // Zone and price-level lookups happen only for direct purchases; otherwise, after the
        // permission check, the product is accepted unchanged.
        if (isDirectPurchase) {
            setSelectedChild(product)

            val priceLevelProductionOption = product.getProductOption<PriceLevelProductionOption>()
            val dateTimeProductOption = product.getProductOption<DateTimeProductOption>()
            val startStopProductOption = product.getProductOption<StartStopProductOption>()

            // If any of the three options is absent the stop checks are skipped and validation
            // succeeds.
            if (startStopProductOption != null && priceLevelProductionOption != null && dateTimeProductOption != null) {
                // Without a chosen origin stop the product is still accepted, just without zone or
                // price-level data.
                val originStop: TicketStop = startStopProductOption.actualData ?: return null // we can't proceed
                // A missing travel date falls back to a default-constructed DateTime for both EFA
                // requests below.
                val date: DateTime = dateTimeProductOption.actualData ?: DateTime()

                // efaBackend must be non-null for a direct purchase with these options, since the
                // !! throws otherwise.
                val stopZoneRequest = DefaultTicketingEfaNetworkProvider(efaBackend!!)
                // we request the stopzone to add to the product
                val jsonResponsePair = stopZoneRequest.requestStopZone(null, originStop.id, date)
                // A network-side error from the stop-zone request is passed through unchanged.
                if (jsonResponsePair.second != null) return jsonResponsePair.second

                jsonResponsePair.first?.let {
                    // The stop must belong to at least one zone of this product's tariff
                    // authority, otherwise the stop is rejected as NotValidStop.
                    val tariffStopZones = it.filter { z -> z.tariffAuthority.equals(product.tariff, ignoreCase = true) }
                    if (tariffStopZones.isEmpty()) {
                        return TicketingError(TicketingErrorCodes.NotValidStop.code, "")
                    }

                    var originZoneNameProductOption = product.getProductOption<OriginZoneNameProductOption>()
                    var originZoneIdProductOption = product.getProductOption<OriginZoneIdProductOption>()
                    // Zones from every returned stop zone, not only the tariff-matching ones, are
                    // flattened in response order.
                    val zones = it
                        .map { i-> i.zones ?: emptyList() }
                        .flatten()
                    // Joined with "/", so zones ["1", "2"] give "1/2"; with no zones both option
                    // values are reset to null.
                    val zoneName = if (zones.isNotEmpty()) { zones.joinToString("/") } else null
                    val zoneIds = if (zones.isNotEmpty()) { zones.joinToString("/") } else null

                    originZoneNameProductOption?.actualData = zoneName
                    originZoneIdProductOption?.actualData = zoneIds
                }

                // we request the priceslevel to add to the product
                val stopTariffRequest = DefaultTicketingEfaNetworkProvider(efaBackend)
                // Price levels are requested only when the zone response had data; a null zone
                // response skips this block and returns success.
                jsonResponsePair.first?.let {
                    val stopTariffJsonResponse = stopTariffRequest.requestStopTariff(product.tariff!!.lowercase(), ticketType = product.efaId, stopId = originStop.id, date)
                    if (stopTariffJsonResponse.second != null) return stopTariffJsonResponse.second
                    if (stopTariffJsonResponse.first == null) {
                        logger.error { "StopTariff Response is null" }
                        return TicketingError(TicketingErrorCodes.NotValidStop.code, "StopTariff response is null")
                    }
                    if (stopTariffJsonResponse.first!!.isEmpty()) {
                        logger.error { "StopTariff Response is empty" }
                        return TicketingError(TicketingErrorCodes.NotValidStop.code, "")
                    }
                    // Every tariff entry must carry a published price level, since the !! throws
                    // on a null one.
                    val priceLevels = stopTariffJsonResponse.first!!.map { da -> PriceLevel(da.priceLevelPublished!!) }
                    priceLevelProductionOption.availablePriceLevels = priceLevels
                    // With exactly one available level it becomes the selection automatically,
                    // e.g. a response of [2] selects level 2.
                    if (priceLevelProductionOption.availablePriceLevels.size == 1) {
                        priceLevelProductionOption.actualData = priceLevelProductionOption.availablePriceLevels.first()
                    }
                    // A selection carried over from earlier data that is not among the new levels
                    // is an error for a fixed option and is simply cleared otherwise.
                    if (priceLevelProductionOption.actualData != null && !priceLevels.contains(priceLevelProductionOption.actualData)) {
                        //the selected pricelevel is from old data and doesn't match the availbles, lets remove it
                        if (priceLevelProductionOption.isFixed) {
                            logger.error { "Selected stop does not math the fixed pricelevel value" }
                            return TicketingError(TicketingErrorCodes.NotValidStop.code, "")
                        } else {
                            priceLevelProductionOption.actualData = null
                        }
                    }
                }
            }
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
    ): TicketingError? {
        // Runs when the product is not a direct purchase or has children; the else branch is
        // reached only for a direct purchase without children.
        if (!isDirectPurchase || product.childProducts.isNotEmpty())
        {

            val dateTimeProductOption = product.getProductOption<DateTimeProductOption>()

            // The active child is looked up for every direct purchase and for other flows only
            // when none is set yet.
            val activeTicketResult = if (isDirectPurchase || product.activeChildProduct == null)
                getActiveChildProduct(product)
            else null

            if (activeTicketResult?.second != null) {
                return activeTicketResult.second!!
            }

            // A direct purchase must resolve to a child product, otherwise the option combination
            // is rejected.
            if (isDirectPurchase && activeTicketResult?.first == null) {
                return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
            }

            logger.debug { "activechild result=${activeTicketResult?.first}" }
            // The child and ticket details are refreshed unless this is a direct purchase whose
            // resolved child has the same efaId as the current one.
            if ( !(isDirectPurchase && product.activeChildProduct?.efaId == activeTicketResult?.first?.efaId) )
            { // we need to update the childproduct and the main ticketdetails

                // Outside direct purchase an existing active child is kept and only its details
                // are refreshed.
                val tempActiveChild = if (!isDirectPurchase && product.activeChildProduct != null)
                    product.activeChildProduct
                else activeTicketResult?.first

                logger.debug { "tempactivechild !=null ->${tempActiveChild != null}" }
                // The !! throws if efaBackend is null here, and it also throws if no child could
                // be determined in the non-direct case.
                val ticketDetailNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
                // An empty string stands in for a missing tariff, and the date falls back to a
                // default DateTime when there is no order date.
                val result = ticketDetailNetworkProvider.requestTicketDetails(product.tariff ?: "", tempActiveChild!!.efaId, dateTimeProductOption?.orderDateTime ?: DateTime())
                if (result.second != null) return result.second

                // The price is the detail's gross price, or 0.0 when the detail request returned
                // no data without an error.
                val returnProduct = tempActiveChild.copy(
                    price = Price(result.first?.priceBrutto ?: 0.0),
                    ticketDetail = result.first
                )
                // The main ticket detail and the active child are both set from the same detail
                // result.
                product.mainTicketDetail = result.first
                product.activeChildProduct = returnProduct
            } // no change to activechild
        } else if (isDirectPurchase) { // we set the same values as ticket details to the childproduct
            // Without children the product acts as its own child, sharing its efaId, name and main
            // ticket detail.
            product.activeChildProduct = ChildProduct(
                product.efaId,
                name = product.name,
                ticketDetail = product.mainTicketDetail
            )

            // prices
            if (product.mainTicketDetail != null) {
                // Without a main ticket detail the synthesized child keeps whatever price
                // ChildProduct starts with.
                product.activeChildProduct!!.price = Price(product.mainTicketDetail!!.priceBrutto)
            }
        }

        // Credit is checked only for products with more than one credit unit and an active child,
        // and its outcome never changes the returned value.
        if (product.activeChildProduct != null && product.totalCredit > 1) {

            // efaBackend must be non-null here, since the !! throws otherwise.
            checkAndAdjustAvailableCredit(
                product,
                efaBackend!!,
                shopBackend,
                loginParameters,
                shoppingCart
            )
        }

        // Reaching the end means the setup succeeded, so null signals no error.
        return null
    }
}
