/*
 * Validates and completes "AAC" tariff products. For direct purchases it picks the child product
 * that matches the chosen price level. It then asks the EFA backend for stop zones, tariff areas
 * and ticket details and writes the answers back into the product's options.
 * setUpActiveChildProduct later builds the active child product, with its price and area number,
 * from a ticket-detail request. The Product's options are shared mutable state: values written by
 * one step, such as the stop zone, the origin and destination areas or the product number, are
 * read by later steps. The class also turns blueprint JSON keys into options, maps data-form
 * relation keys onto zone options and matches data forms to products by efa id.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.util.DateTime
import net.belteria.efa.model.EFA
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdStopZoneProductionOption
import net.belteria.ticketing.RelationIdTariffAreaProductOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.TargetZoneNameProductOption
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.ZoneInfo
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.generators.productoptions.ProductOptionGenerator
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider

/**
 * Every backend call here wraps the given EFA instance in a newly constructed
 * DefaultTicketingEfaNetworkProvider, so no provider state carries over between calls.
 */
class AACTariffValidator : TariffValidator() {

    /**
     * getOriginalProduct also compares product.tariff against this key, ignoring case.
     */
    override val tariffKey: String
        get() = "AAC"

    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): TicketingError? {
        // Non-direct purchases are not validated and return null. Direct purchases need a non-null
        // efaBackend, because the `!!` throws otherwise. setSelectedChild runs first so that a
        // changed price level has already cleared the old tariff-area selections before
        // setUpRelationIdProductOption fetches them again.
        return if (isDirectPurchase) {
            setSelectedChild(product)
            setUpRelationIdProductOption(product, efaBackend!!)
        } else {
            null
        }
    }

    /**
     * check if the current selected [ChildProduct] exist in the [PriceLevel] otherwise set new [selectedChild]
     * @param product The [Product] to operate on
     */
    override fun setSelectedChild(product: Product) {
        // With a price-level option present, the method returns early when the selected child
        // already carries the current level. Otherwise it clears the tariff-area option and
        // selects the first child with that level, or null when none has it. For example, with
        // children A["1"] and B["2"], level "2" and A selected, the areas are cleared and B is
        // selected. The early return also skips the single-child step further down.
        val priceLevelProductOption =
            product.getProductOption<PriceLevelProductionOption>()

        //priceLevel can be null .. so check
        priceLevelProductOption?.let { priceLevelProductOption ->
            val currentPriceLevel = priceLevelProductOption.actualData?.value

            //the selected child already matches the price level
            if (product.selectedChild != null && product.selectedChild!!.priceLevels.any {
                    it.value == currentPriceLevel
                }) return

            // The area selection and both area lists belonged to the previous child, so they are
            // emptied here. setUpRelationIdProductOption requests them again for the new price
            // level.
            val relationIdTariffAreaProductOption =
                product.getProductOption<RelationIdTariffAreaProductOption>()
            if (relationIdTariffAreaProductOption != null) {
                relationIdTariffAreaProductOption.actualData = null
                relationIdTariffAreaProductOption.availableDestinationDataList = listOf()
                relationIdTariffAreaProductOption.availableOriginDataList = listOf()
            }

            // This becomes null when no child lists the current price level. A product with
            // exactly one child gets that child back from the check below.
            product.selectedChild =
                product.childProducts.filter { it.priceLevels.any { it.value == currentPriceLevel } }
                    .firstOrNull()
        }
        logger.debug { "set selectedchild called" }
        // A product with exactly one child always ends up with it selected, even when it does not
        // match the price level or there is no price-level option.
        if (product.childProducts.size == 1) {
            product.selectedChild = product.childProducts.firstOrNull()
        }
    }

    /**
     *
     * Logic checks for aac product
     */
    private suspend fun setUpRelationIdProductOption(
        product: Product,
        efaBackend: EFA
    ): TicketingError? {

        // Works in one of two modes. Stop mode needs the start-stop, date, stop-zone and
        // price-level options. Tariff-area mode needs the date, tariff-area and price-level
        // options. If neither set is present, neither mode runs. Relation-value mode then runs on
        // its own whenever that option exists, and a ticket detail found along the way can seed
        // the price level. The method returns the first backend error, NotValidStop or
        // NotValidCombination, and otherwise null. Incomplete user input also returns null.
        val priceLevelProductOption =
            product.getProductOption<PriceLevelProductionOption>()
        val productNumberProductOption =
            product.getProductOption<ProductNumberProductOption>()
        val startStopProductOption =
            product.getProductOption<StartStopProductOption>()
        val dateTimeProductOption =
            product.getProductOption<DateTimeProductOption>()
        val targetZoneIdProductOption =
            product.getProductOption<TargetZoneIdProductOption>()
        val originStopProductOption =
            product.getProductOption<OriginStopTariffAuthorityAssignedIdProductOption>()
        // Copies the start stop's stopId into the origin-stop option, or clears that option when
        // the stop has no stopId. Note that the stop-zone request further down uses the stop's id,
        // not its stopId.
        if (startStopProductOption != null && originStopProductOption != null)
            if (startStopProductOption.actualData?.stopId.isNullOrEmpty()) {
                originStopProductOption.actualData = null
            } else {
                originStopProductOption.actualData = startStopProductOption.actualData?.stopId

            }


        //check for user selection of stop
        val relationIdStopZoneProductionOption =
            product.getProductOption<RelationIdStopZoneProductionOption>()

        val relationIdTariffAreaProductOption =
            product.getProductOption<RelationIdTariffAreaProductOption>()

        val relationIdValueProductionOption =
            product.getProductOption<RelationIdValueProductionOption>()

        // Holds the most recent ticket detail from stop mode or relation-value mode. The final
        // block reads it to fill in a missing price level.
        var ticketDetail: TicketDetail? = null

        if (startStopProductOption != null && dateTimeProductOption != null
            && relationIdStopZoneProductionOption != null && priceLevelProductOption != null
        ) {

            val priceLevel: String? = priceLevelProductOption.actualData?.value
            val stopId: String? = startStopProductOption.actualData?.id
            val requestTime: DateTime? = dateTimeProductOption.actualData
            // A missing price level, stop or time ends validation without an error, because the
            // user has not finished choosing yet.
            if (priceLevel.isNullOrBlank()) return null
            if (stopId.isNullOrBlank() || requestTime == null) return null
            //if the stopRequest is already done, don't make another request
            if (relationIdStopZoneProductionOption.priceLevel == priceLevel && relationIdStopZoneProductionOption.stopId == stopId &&
                relationIdStopZoneProductionOption.requestedTime == requestTime && relationIdStopZoneProductionOption.availableDataList.isNotEmpty()
            ) {
                // The option caches the price level, stop id and time of its last successful
                // lookup. When all three match and the zone list is non-empty, no new request is
                // made. A change in any one of them, such as a new time, triggers a fresh request.
                return null

            }

            val defaultTicketingEfaNetworkProvider =
                DefaultTicketingEfaNetworkProvider(defaultEfa = efaBackend)

            // The provider returns a pair of zone list and error. A non-null error is passed back
            // unchanged.
            val stopZoneResponsePair: Pair<List<ZoneInfo>?, TicketingError?> =
                defaultTicketingEfaNetworkProvider.requestStopZone(
                    priceLevel,
                    stopId,
                    requestTime
                )

            //if there is an error in the response return the error
            stopZoneResponsePair.second?.let {
                return it
            }

            var childProductFromPriceLevel: ChildProduct? = null
            // When the zone list is null and there is no error, this block is skipped.
            // childProductFromPriceLevel then stays null and the caller gets NotValidCombination.
            stopZoneResponsePair.first?.let {
                //stop selection logic
                //filter through the available list of [ZoneInfo], so that the tarif matches our desired tarif
                val filteredStopZoneList =
                    it.filter { it.tariffAuthority.equals(product.tariff, ignoreCase = true) }

                // The cache keys are stored only on a successful match, so a stop that failed is
                // looked up again on the next call. The first matching zone becomes the default
                // selection.
                if (filteredStopZoneList.isNotEmpty()) {
                    //fill the [relationIdStopZoneProductionOption] with the available data and set the actual data to the first item
                    relationIdStopZoneProductionOption.availableDataList = filteredStopZoneList
                    relationIdStopZoneProductionOption.priceLevel = priceLevel
                    relationIdStopZoneProductionOption.stopId = stopId
                    relationIdStopZoneProductionOption.requestedTime = requestTime
                    relationIdStopZoneProductionOption.actualData = filteredStopZoneList.first()
                    // The child is resolved from the price-level option alone, not from
                    // product.selectedChild. It is null when no child matches or when several do.
                    childProductFromPriceLevel = getChildProductFromPriceLevel(product)

                } else {
                    return TicketingError(
                        TicketingErrorCodes.NotValidStop.code, "")
                }
            }

            val childProduct = childProductFromPriceLevel
                ?: return TicketingError(
                    TicketingErrorCodes.NotValidCombination.code,"")


            val defaultTicketingEfaNetworkProviderForStop =
                DefaultTicketingEfaNetworkProvider(defaultEfa =  efaBackend)

            // A null tariff is sent as an empty string. A missing order time becomes a freshly
            // constructed DateTime.
            val tarif: String = product.tariff ?: ""
            val stopOrderTime: DateTime = dateTimeProductOption.orderDateTime ?: DateTime()
            val requestTicketDetailsForStopZone = defaultTicketingEfaNetworkProviderForStop.requestTicketDetails(
                tarif,
                childProduct.efaId,
                stopOrderTime
            )
            requestTicketDetailsForStopZone.second?.let {
                return it
            }
            // A null detail without an error leaves the product number untouched and skips the
            // price-level seeding at the end.
            ticketDetail = requestTicketDetailsForStopZone.first

            //set the product number from the response ticket detail
            if (productNumberProductOption != null && ticketDetail != null) {
                productNumberProductOption.actualData = ticketDetail.properties.productId ?: ""
            }

        } else if (dateTimeProductOption != null && relationIdTariffAreaProductOption != null && priceLevelProductOption != null
        ) {

            val priceLevel: String? = priceLevelProductOption.actualData?.value
            val orderTime: DateTime? = dateTimeProductOption.actualData
            // As in stop mode, a missing price level or order time returns null without touching
            // any option.
            if (priceLevel.isNullOrBlank()) return null
            if (orderTime == null) return null
            // Only the presence of the target-zone option switches destinations on. This code only
            // ever sets the flag to true and never back to false.
            if (targetZoneIdProductOption != null) {
                logger.debug { "DestinationZoneOption found. set destinationenabled" }
                //check if targetZoneIdOption is available
                relationIdTariffAreaProductOption.isDestinationEnabled = true
            }

            // The origin request uses product.tariff with `!!`, so a product without a tariff
            // throws here.
            val defaultTicketingEfaNetworkProviderOrigin =
                DefaultTicketingEfaNetworkProvider(defaultEfa = efaBackend)

            logger.debug { "request origin selection list" }

            //make a request for the origin list
            val requestOriginListTariffAreaPair: Pair<List<TicketDetail>?, TicketingError?> =
                defaultTicketingEfaNetworkProviderOrigin.requestTariffArea(
                    product.tariff!!,
                    orderTime,
                    product.efaId,
                    priceLevel
                )

            //if there is an error in the response return the error
            requestOriginListTariffAreaPair.second?.let {
                return it
            }

            // Each TicketDetail contributes the first area of its first relation key as an origin.
            // Null relationKeys or areas throw through `!!`, and empty lists throw through
            // first().
            val listOrigin = requestOriginListTariffAreaPair.first

            listOrigin?.let {
                relationIdTariffAreaProductOption.availableOriginDataList =
                    it.map { it.relationKeys!!.first().areas!!.first() }

                // Suppose an origin already chosen, for example from trip details, is no longer in
                // the fresh origin list. Then the whole selection, origin and destination, is
                // dropped. With actualData [O7] and origins [O1, O2], actualData becomes null.
                if (!relationIdTariffAreaProductOption.actualData.isNullOrEmpty()) {

                    //if already set from TripDetails
                    if (!relationIdTariffAreaProductOption.availableOriginDataList.contains(
                            relationIdTariffAreaProductOption.actualData!![0]
                        )
                    ) {
                        logger.debug { "resetting set origin and destination zones" }
                        relationIdTariffAreaProductOption.actualData = null
                    }
                }
            }

            //if the origin zone is found then check for destination zone
            if (!relationIdTariffAreaProductOption.actualData.isNullOrEmpty()) {
                //if destination zone is enabled then make a request for the destination zone
                if (relationIdTariffAreaProductOption.isDestinationEnabled) {

                    // The destination request also passes the chosen origin's id. Each resulting
                    // detail contributes the last area of its first relation key as a destination.
                    logger.debug { "request destination selection list" }

                    val defaultTicketingEfaNetworkProviderDestination =
                        DefaultTicketingEfaNetworkProvider(defaultEfa = efaBackend)

                    val requestDestinationListTariffAreaPair: Pair<List<TicketDetail>?, TicketingError?> =
                        defaultTicketingEfaNetworkProviderDestination.requestTariffArea(
                            product.tariff,
                            orderTime,
                            product.efaId,
                            priceLevel,
                            relationIdTariffAreaProductOption.actualData!!.firstOrNull()?.id
                        )

                    //if there is an error in the response return the error
                    requestDestinationListTariffAreaPair.second?.let {
                        return it
                    }

                    val listDestination = requestDestinationListTariffAreaPair.first
                    listDestination?.let {
                        relationIdTariffAreaProductOption.availableDestinationDataList =
                            it.map { it.relationKeys!!.first().areas!!.last() }

                        //check if destination already exist in the actual zones
                        if (relationIdTariffAreaProductOption.actualData!!.size > 1) {

                            // A destination that is not offered for the current origin is dropped
                            // and the origin kept. For example, [O1, D9] with destinations [D1,
                            // D2] becomes [O1].
                            if (!relationIdTariffAreaProductOption.availableDestinationDataList.contains(
                                    relationIdTariffAreaProductOption.actualData!![1]
                                )
                            ) {
                                logger.debug { "resetting destination zone" }
                                relationIdTariffAreaProductOption.actualData =
                                    mutableListOf(relationIdTariffAreaProductOption.actualData!![0])
                            }
                        }
                    }
                }

                //try filling up the origin and destination zone names and zone ids
                logger.debug { "trying to fill up zones" }
                // Index 0 of the selection is the origin and index 1 the destination. The
                // destination is copied into the target-zone options only when destinations are
                // enabled and a second entry exists.
                val originZoneNameProductOption =
                    product.getProductOption<OriginZoneNameProductOption>()
                val originZoneIdProductOption =
                    product.getProductOption<OriginZoneIdProductOption>()
                val originTariffArea = relationIdTariffAreaProductOption.actualData!!

                if (originZoneNameProductOption != null) originZoneNameProductOption.actualData = originTariffArea.get(0).name
                if (originZoneIdProductOption != null) originZoneIdProductOption.actualData = originTariffArea.get(0).id
                if (relationIdTariffAreaProductOption.isDestinationEnabled) {
                    if (relationIdTariffAreaProductOption.actualData!!.size > 1) {
                        val targetZoneNameProductOption =
                            product.getProductOption<TargetZoneNameProductOption>()
                        val targetZoneIdProductOption =
                            product.getProductOption<TargetZoneIdProductOption>()
                        val destinationTariffArea = relationIdTariffAreaProductOption.actualData!!
                        if (targetZoneNameProductOption != null) targetZoneNameProductOption.actualData =
                            destinationTariffArea.get(1).name
                        if (targetZoneIdProductOption != null) targetZoneIdProductOption.actualData =
                            destinationTariffArea.get(1).id
                    }
                }
            }

        } else {
            // Neither mode applied, so there is no ticket detail for seeding the price level.
            ticketDetail = null
        }

        // Runs whenever the relation-value option exists, after either mode, and can overwrite the
        // ticket detail and product number that stop mode set. It requests details for the
        // product's own efaId, not for a child's.
        relationIdValueProductionOption?.let { relationIdValueProductOption ->
            //request the ticket details for the product again and set the found productId
            //and zones to our Product

            val defaultTicketingEfaNetworkProvider =
                DefaultTicketingEfaNetworkProvider(defaultEfa = efaBackend)

            val tarif: String = product.tariff ?: ""
            val defaultDateTime: DateTime = dateTimeProductOption?.orderDateTime ?: DateTime()
            val ticketDetailResponsePair = defaultTicketingEfaNetworkProvider.requestTicketDetails(
                tarif,
                product.efaId,
                defaultDateTime
            )

            logger.debug { "setUpRelationIdProductOption ticketDetailResponsePair: $ticketDetailResponsePair" }

            ticketDetailResponsePair.second?.let {
                return it
            }

            // A detail found here replaces any earlier one for the price-level seeding below. It
            // is null when the response has no data.
            ticketDetail = ticketDetailResponsePair.first

            //the product id may be null, so fall back to an empty string
            if (productNumberProductOption != null && ticketDetail != null) {
                productNumberProductOption.actualData = ticketDetail.properties.productId ?: ""
            }

            val originZoneNameProductOption =
                product.getProductOption<OriginZoneNameProductOption>()
            val originZoneIdProductOption =
                product.getProductOption<OriginZoneIdProductOption>()

            // The relation value's actualData must be set whenever an origin zone option exists,
            // because `!!` throws on null. The active child built next uses the product's own
            // efaId and name. Its areaNumber is the relation value's id, or empty when none is
            // chosen.
            if (originZoneNameProductOption != null) originZoneNameProductOption.actualData =
                relationIdValueProductOption.actualData!!.name
            if (originZoneIdProductOption != null) originZoneIdProductOption.actualData =
                relationIdValueProductOption.actualData!!.id


            //create a childProduct for the chosen relation ourselves
            product.activeChildProduct = ChildProduct(
                efaId = product.efaId,
                name = product.name,
                areaNumber = relationIdValueProductOption.actualData?.id ?: ""
            )
        }

        // The price level is filled from the ticket detail only when the product has no children,
        // the option offers no levels yet and the detail carries one. For example, a detail with
        // priceLevel "3" produces the list [PriceLevel("3")], and that level is selected.
        ticketDetail?.let { ticketDetail ->
            //if product has no child product fill the pricelevel product option with the same priceLevel

            val priceLevelFromPub = ticketDetail.priceLevel
            if (priceLevelProductOption != null && product.childProducts.isEmpty() && priceLevelFromPub != null && priceLevelProductOption.availablePriceLevels.isEmpty()) {
                priceLevelProductOption.availablePriceLevels = listOf(PriceLevel(priceLevelFromPub))
                priceLevelProductOption.actualData = PriceLevel(priceLevelFromPub)

            }
        }

        // Success: every option that applies has been filled or kept.
        return null
    }


    /**
     * Returns the child whose priceLevels contain the option's current value only when exactly one
     * child matches. For example, with A["1"] and B["1","2"], level "1" matches both and gives
     * null, while level "2" gives B. A product without children also gives null.
     */
    private fun getChildProductFromPriceLevel(product: Product): ChildProduct? {
        val relationIdPriceLevelProductOption =
            product.getProductOption<PriceLevelProductionOption>()

        val validChildProducts = mutableListOf<ChildProduct>()

        val priceLevel = relationIdPriceLevelProductOption?.actualData?.value

        val filteredChildProducts = product.childProducts.filter { it.priceLevels.any { it.value == priceLevel } }

        // validChildProducts is always empty at this point, so the filtered children are
        // taken whenever the product has at least one child product; with no child this
        // method returns null.
        if (validChildProducts.isEmpty() && product.childProducts.isNotEmpty()) {
            validChildProducts.addAll(filteredChildProducts)
        }
        if (validChildProducts.size > 1) {
            //more than one matching child product is ambiguous
        } else if (validChildProducts.isNotEmpty()) {
            return validChildProducts.first()
        }

        return null
    }

    /**
     * This method validates if a user chose a proper region (for AAC this is possible or has given us a default region)
     * and calculates the [ChildProduct.areaNumber] for one Ticket.
     * In case of a directPurchase, the user has to have chosen a proper region and the system has to search
     * for the right region relation id
     * In case of a non-directPurchase, the user has no option to chose a region and the system uses the default region.
     * Generally: direct Purchase is validated more strictly here
     */

    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?
    ): TicketingError? {
        //DateTimeProductOption may be null here
        val dateTimeProductOption =
            product.getProductOption<DateTimeProductOption>()

        //Now we have to find out that we have a proper region.
        val relationIdPriceLevelProductOption =
            product.getProductOption<PriceLevelProductionOption>()
        //check for user selection of region
        val relationIdTariffAreaProductOption =
            product.getProductOption<RelationIdTariffAreaProductOption>()
        //check for user selection of relationOptionId
        val relationIdValueProductionOption =
            product.getProductOption<RelationIdValueProductionOption>()

        val productNumberProductOption =
            product.getProductOption<ProductNumberProductOption>()

        // For a direct purchase with a price-level option, the child must resolve to exactly one
        // match. If it does not and the product has children, NotValidCombination is returned.
        var selectedChildProduct: ChildProduct? = null
        if (isDirectPurchase && relationIdPriceLevelProductOption != null) {
            selectedChildProduct = getChildProductFromPriceLevel(product)
        }

        if (isDirectPurchase && selectedChildProduct == null && relationIdPriceLevelProductOption != null
            && product.childProducts.isNotEmpty()
        ) {
            return TicketingError(
                TicketingErrorCodes.NotValidCombination.code,"")
        }

        // Compares efaIds only, so two null ids also count as the same product and skip the
        // request. A non-direct purchase always makes the request.
        val sameProductRequested = isDirectPurchase && product.activeChildProduct?.efaId == selectedChildProduct?.efaId

        //only make request if it is no direct purchase or the requested child product differs from the active one
        if (!sameProductRequested) {
            // Falls back to the active child, which holds the default region. One of the two must
            // be non-null, because selectedChildProduct!! below throws otherwise. efaBackend must
            // be non-null as well.
            if (!isDirectPurchase || relationIdPriceLevelProductOption == null || selectedChildProduct == null) {
                //in case of non-direct purchase the system must validate the default region
                //product.activeChildProduct contains the default region
                selectedChildProduct = product.activeChildProduct
            }

            val defaultTicketingEfaNetworkProvider =
                DefaultTicketingEfaNetworkProvider(defaultEfa = efaBackend!!)

            val tarif: String = product.tariff ?: ""
            // The order time falls back to a freshly constructed DateTime, the same way validation
            // does.
            val defaultDateTime: DateTime = dateTimeProductOption?.orderDateTime ?: DateTime()

            val ticketDetailResponsePair =
                defaultTicketingEfaNetworkProvider.requestTicketDetails(tarif, selectedChildProduct!!.efaId, defaultDateTime)

            ticketDetailResponsePair.second?.let {
                return it
            }

            //the product id may be null, so fall back to an empty string
            if (productNumberProductOption != null && ticketDetailResponsePair.first != null) {
                // Only a response with data updates the product number. A null productId is
                // written as an empty string.
                productNumberProductOption.actualData = ticketDetailResponsePair.first?.properties?.productId ?: ""
            }

            //the following check is intented to check which region the user has chosen:
            //default region
            //relationIdTariffAreaProductOption.actualData (chosen)
            //relationIdValueProductionOption.id (we are in 'RelationIdValue-Mode')
            val regionNumber: String? = if (isDirectPurchase) {
                // For direct purchases the last tariff-area entry is used, which is the
                // destination if one is chosen and otherwise the origin. For example, [O1, D2]
                // gives D2's id. Without any area selection the relation value's id is used.
                // Non-direct purchases keep the child's areaNumber.
                if (!relationIdTariffAreaProductOption?.actualData.isNullOrEmpty()) {
                    relationIdTariffAreaProductOption?.actualData?.last()!!.id
                } else {
                    relationIdValueProductionOption?.actualData?.id
                }
            } else {
                selectedChildProduct.areaNumber
            }

            logger.debug("ActiveChild") { "areaNumber: $regionNumber" }

            // get the price from response
            val price = Price(ticketDetailResponsePair.first?.priceBrutto ?: 0.0)

            // The price is the response's priceBrutto, or 0.0 when there is no data. A null region
            // becomes an empty areaNumber. The same ticket detail is stored both as
            // mainTicketDetail and on the new active child.
            selectedChildProduct = selectedChildProduct.copy(
                price = price,
                ticketDetail = ticketDetailResponsePair.first,
                areaNumber = regionNumber.orEmpty()
            )
            product.mainTicketDetail = ticketDetailResponsePair.first
            product.activeChildProduct = selectedChildProduct
        }

        // Credit is adjusted only for products with more than one credit. This also runs when the
        // request above was skipped, and it needs a non-null efaBackend.
        if (product.activeChildProduct != null && product.totalCredit > 1) {
            checkAndAdjustAvailableCredit(
                product,
                efaBackend!!,
                shopBackend,
                loginParameters,
                shoppingCart
            )
        }
        return null
    }


    /**
     * Produces a price-level option when the blueprint JSON has a "PriceLevel" key and a passenger
     * option when it has "Persons". The custom options follow them. Each option preselects its
     * value only when exactly one choice exists.
     */
    override fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): List<ProductOption> {

        val productOptions = mutableListOf<ProductOption>()

        // Available levels are built only if at least one child declares priceLevels. Otherwise
        // the option is added with an empty list and nothing selected.
        var priceLevelSet = false

        if (blueprintObject.childProducts.isNotEmpty()) {
            blueprintObject.childProducts.forEach {
                if (!it.priceLevels.isNullOrEmpty()) {
                    priceLevelSet = true
                }
            }

        }


        if (blueprintListObject.containsKey("PriceLevel")) {
            //priceLevels may be null here
            val priceLevelEnum: List<PriceLevel> = if (priceLevelSet) blueprintObject.childProducts.map {
                // Each child contributes its last price level paired with its translated short
                // description. distinct() removes only identical pairs, so one level with two
                // descriptions appears twice. Children without a level are filtered out.
                Pair(
                    it.priceLevels?.lastOrNull(),
                    TicketManager.parseTranslatedText(it.shortDescription)
                )
            }
                .distinct().filter { it.first != null }.map {
                    // Children without price levels are skipped.
                    PriceLevel(it.first!!, it.second)
                } else emptyList()

            productOptions.add(
                PriceLevelProductionOption(
                    availablePriceLevels = priceLevelEnum,
                    actualData = if (priceLevelEnum.size == 1) priceLevelEnum.firstOrNull() else null
                )
            )
        }

        // Uses the first persons entry of each child. Children without persons are skipped, and an
        // empty persons list throws. For example, [2], [1] and [2] give the choices [1, 2] with
        // nothing selected.
        if (blueprintListObject.containsKey("Persons")) {
            val adultCountList = mutableListOf<Int?>()
            blueprintObject.childProducts.forEach {
                adultCountList.add(it.persons?.first())
            }
            val adultCountEnum = adultCountList.filterNotNull().distinct().sorted()

            productOptions.add(
                PassengerCountProductOption(
                    availableNumberOfPassengers = adultCountEnum,
                    actualData = if (adultCountEnum.size == 1) adultCountEnum.firstOrNull() else null
                )
            )
        }

        productOptions.addAll(generateCustomProductOptions(blueprintObject, blueprintListObject, isExternal))

        return productOptions
    }

    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): List<ProductOption> {

        val customProductOptions = mutableListOf<ProductOption>()

        // The generator depends on the parent blueprint's tariff. Each generate* call may return
        // null, and then that option is left out. The list order follows the order of the calls
        // below.
        val optionGenerator = ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)

        if (blueprintListObject.containsKey("AuthorizationRequired")) {
            customProductOptions.add(optionGenerator.generateAuthorizationRequiredOption())
        }

        //check if origin stop is enabled and set it
        optionGenerator.generateOriginStopOption(blueprintListObject)?.let {
            // The origin-stop option is dropped when "Hidden" is true, or, if "Hidden" is absent,
            // when "hidden" is true. A value that is not a boolean makes kotlinx's boolean
            // accessor throw.
            if (!((blueprintListObject["OriginStop"] as? JsonObject)?.get("Hidden")?.jsonPrimitive?.boolean
                    ?: (blueprintListObject["OriginStop"] as? JsonObject)?.get("hidden")?.jsonPrimitive?.boolean
                    ?: false)
            ) {
                customProductOptions.add(it)
            }
        }

        optionGenerator.generateDateTimeOption(blueprintListObject, isExternal)?.let {
            customProductOptions.add(it)
        }

        optionGenerator.generateRelationIdOption(blueprintListObject)?.let {
            customProductOptions.add(it)
        }

        optionGenerator.generateOriginZoneIdOption(blueprintListObject)?.let {
            customProductOptions.add(it)
        }

        optionGenerator.generateOriginZoneNameOption(blueprintListObject)?.let {
            customProductOptions.add(it)
        }

        optionGenerator.generateTargetZoneIdOption(blueprintListObject)?.let {
            customProductOptions.add(it)
        }

        optionGenerator.generateTargetZoneNameOption(blueprintListObject)?.let {
            customProductOptions.add(it)
        }

        optionGenerator.generateProductNumberOption(blueprintListObject)?.let {
            customProductOptions.add(it)
        }

        optionGenerator.generateOriginStopTariffAuthorityAssignedIdOption(blueprintListObject)?.let {
            customProductOptions.add(it)
        }

        optionGenerator.generateTicketHolderOption(blueprintListObject)?.let {
            customProductOptions.add(it)
        }
        return customProductOptions
    }

    /**
     * Origin options take the first area of the first relation key and target options take the
     * last, so a single area fills both with the same zone. Each copy is made visible and gets the
     * same actualData and initialData. Without relation keys both are null. Any other option goes
     * to the superclass.
     */
    override fun generateProductOptionFromDataForm(
        productOption: ProductOption,
        productDataForm: ProductDataForm
    ): ProductOption? {
        return when (productOption) {
            is OriginZoneNameProductOption -> {
                val area = productDataForm.relationKeys.firstOrNull()?.areas?.firstOrNull()
                productOption.copy(
                    isVisible = true,
                    actualData = area?.name,
                    initialData = area?.name
                )
            }
            is OriginZoneIdProductOption -> {
                val area = productDataForm.relationKeys.firstOrNull()?.areas?.firstOrNull()
                productOption.copy(
                    isVisible = true,
                    actualData = area?.id,
                    initialData = area?.id
                )
            }
            is TargetZoneIdProductOption -> {
                val area = productDataForm.relationKeys.firstOrNull()?.areas?.lastOrNull()
                productOption.copy(
                    isVisible = true,
                    actualData = area?.id,
                    initialData = area?.id
                )
            }
            is TargetZoneNameProductOption -> {
                val area = productDataForm.relationKeys.firstOrNull()?.areas?.lastOrNull()
                productOption.copy(
                    isVisible = true,
                    actualData = area?.name,
                    initialData = area?.name
                )
            }

            else -> super.generateProductOptionFromDataForm(productOption, productDataForm)
        }
    }

    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        // The text before the first "-" is the base id. Direct purchases match the full id and
        // other purchases the base. For example, "123-4" matches "123-4" for a direct purchase and
        // "123" otherwise. An empty efaId returns null, and the product's tariff must equal "AAC",
        // ignoring case.
        var originEfaId: String = productDataForm.efaId
        val efaId = originEfaId.split("-").first()
        if (!isDirectPurchase) originEfaId = efaId
        if (productDataForm.efaId.isEmpty()) return null
        return productList.firstOrNull {
            it.efaId == originEfaId &&
                    it.tariff.equals(tariffKey, ignoreCase = true)
        }
    }


    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product, TicketingError?> {
        TODO("Not yet implemented")
    }
}
