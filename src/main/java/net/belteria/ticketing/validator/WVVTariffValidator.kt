/*
 * Checks and prepares products of one tariff against an EFA backend. validateProduct turns the
 * chosen origin stop into zone names and the price levels allowed there. setUpActiveChildProduct
 * picks the child product and prices it from ticket details. repurchaseProductFromMyTicket
 * rebuilds a product from a stored ticket. The first two methods change the passed Product in
 * place (option actualData, availablePriceLevels, activeChildProduct, mainTicketDetail), so later
 * calls see those results. Each EFA request returns a pair whose second element is an error, and
 * that error is returned unchanged; a null result means there is nothing to reject.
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
import net.belteria.ticketing.data.ZoneInfo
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
 * Overrides the TariffValidator hooks for products whose tariff matches tariffKey.
 */
class WVVTariffValidator: TariffValidator() {

    /**
     * Compared ignoring case with product tariffs in getOriginalProduct and
     * repurchaseProductFromMyTicket.
     */
    override val tariffKey: String = "WVV"

    override suspend fun validateProduct(
            product: Product,
            isDirectPurchase: Boolean,
            personalizationBackend: PersonalizationBackend?,
            efaBackend: EFA?,
            loginParameters: LoginParameters?
    ): TicketingError? {
        // The permission check runs whenever login parameters are given, including non-direct
        // purchases; every later check applies only to direct purchases.
        if (loginParameters != null) {
            (checkPermissions(product, loginParameters, personalizationBackend))?.let { permissionError ->
                return permissionError
            }
        }

        if(!isDirectPurchase){
            return null
        }
        setSelectedChild(product)

        val priceLevelOption = product.getProductOption<PriceLevelProductionOption>()
        val dateTimeOption = product.getProductOption<DateTimeProductOption>()
        val startStopOption = product.getProductOption<StartStopProductOption>()

        // A missing start stop, price level or date option means nothing is checked, and the
        // product counts as valid.
        if (startStopOption == null || priceLevelOption == null || dateTimeOption == null) {
            return null
        }


        val origin = startStopOption.actualData
        // With no chosen date, a new DateTime() is used for both EFA requests below.
        val orderDateTime = dateTimeOption.actualData ?: DateTime()

        if(origin == null){
            return null
        }

        // Reaching this line with a null efaBackend throws, so direct purchases with a chosen
        // origin need an EFA backend.
        val efaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)

        val stopIdsRequestPair = efaNetworkProvider.requestStopZone(priceLevel = null, name_szi = origin.id, dateTime = orderDateTime)
        if(stopIdsRequestPair.second != null){
            return stopIdsRequestPair.second
        }

        //fill the zone info from EFA stop ID request
        val zones : List<ZoneInfo> = stopIdsRequestPair.first ?: return null

        // Tariff authorities are compared with the product tariff ignoring case. If none of the
        // stop's zones belong to the product's tariff, the stop is rejected as NotValidStop.
        val zonesFiltered = zones.filter { zone ->
                zone.tariffAuthority.equals(product.tariff,true)
        }

        if (zonesFiltered.isEmpty()){
            return TicketingError(TicketingErrorCodes.NotValidStop.code, "")
        }
        val originZoneNameOption = product.getProductOption<OriginZoneNameProductOption>()
        val originZoneIdOption = product.getProductOption<OriginZoneIdProductOption>()

        //we may have multiple zones affected by a stop
        val allZones = zones.mapNotNull { it.zones }.flatten()
        val zoneName = if (allZones.isNotEmpty()) allZones.joinToString("/") else null
        val zoneId = if (allZones.isNotEmpty()) allZones.joinToString("/") else null

        // Products without these options skip the assignment.
        originZoneNameOption?.actualData = zoneName
        originZoneIdOption?.actualData = zoneId

        //make a stop tariff request
        val stopTariffIdsRequestPair = DefaultTicketingEfaNetworkProvider(efaBackend).requestStopTariff(
                product.tariff!!.lowercase(),
                product.efaId,
                origin.id,
                orderDateTime)

        if(stopTariffIdsRequestPair.second != null){
            return stopTariffIdsRequestPair.second
        }

        val stopTariffs = stopTariffIdsRequestPair.first
        // A null and an empty stop-tariff result are both rejected as NotValidStop; only the null
        // case carries a message.
        if (stopTariffs == null) {
            logger.error { "StopTariff Response is null" }
            return TicketingError(TicketingErrorCodes.NotValidStop.code,"StopTariff response is null")
        } else if (stopTariffs.isEmpty()) {
            logger.error { "StopTariff Response is empty" }
            return TicketingError(TicketingErrorCodes.NotValidStop.code, "")
        }


        // Each stop tariff's published price level becomes one PriceLevel, and a null published
        // level throws.
        val allPriceLevelsForStop = stopTariffs.map { PriceLevel(it.priceLevelPublished!!) }

        //update the available pricelevels
        // 1- set , 2-isfixed, 3- isNotfixed
        priceLevelOption.availablePriceLevels = allPriceLevelsForStop

        // Exactly one allowed level is selected automatically.
        if (priceLevelOption.availablePriceLevels.size == 1) {
            priceLevelOption.actualData = priceLevelOption.availablePriceLevels.first()
        }

        // The check relies on PriceLevel equality. Example: allowed [1,2] and a selected level 3
        // give an error when the option is fixed; otherwise the selection is cleared and the user
        // must pick again.
        priceLevelOption.actualData?.let { currentActual ->
            if (!allPriceLevelsForStop.contains(currentActual)) {
                if (priceLevelOption.isFixed) {
                    logger.error { "Selected stop does not math the fixed pricelevel value" }
                    return TicketingError(TicketingErrorCodes.NotValidStop.code, "")
                } else {
                    priceLevelOption.actualData = null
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

        // This branch covers non-direct purchases and products with children; a direct purchase
        // without children falls to the else branch and uses the product itself.
        if (!isDirectPurchase || product.childProducts.isNotEmpty()) {
            val dateTimeOption = product.getProductOption<DateTimeProductOption>()

            // A new lookup happens for direct purchases or when no active child exists yet;
            // otherwise activeToCheck stays null and the existing active child is reused below.
            val activeToCheck = if ((isDirectPurchase || product.activeChildProduct == null)) {
                getActiveChildProduct(product)
            } else null

            if (activeToCheck?.second != null) {
                return activeToCheck.second
            }

            // A direct purchase that resolves no child is rejected as NotValidCombination.
            if (isDirectPurchase && activeToCheck?.first == null) {
                return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
            }

            logger.debug { "activechild result=${activeToCheck?.first}" }

            //In case we got the same Id we don't changed the active product
            if (!(isDirectPurchase && product.activeChildProduct?.efaId == activeToCheck?.first?.efaId)) {

                //give a price to the main product
                val tempActiveChild = if (isDirectPurchase || product.activeChildProduct == null)  activeToCheck?.first  else product.activeChildProduct

                logger.debug { "tempactivechild !=null ->${tempActiveChild != null}" }
                val efaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
                // Ticket details use the tariff (empty when null), the chosen child's efaId and
                // the order time, falling back to a new DateTime(). A null chosen child throws
                // here.
                val ticketDetail = efaNetworkProvider.requestTicketDetails(
                        product.tariff ?: "",
                        tempActiveChild!!.efaId,
                        dateTimeOption?.orderDateTime ?: DateTime())
                if (ticketDetail.second != null) {
                    return ticketDetail.second
                }
                product.mainTicketDetail = ticketDetail.first

                // The active child is replaced by a copy carrying the gross price (0.0 without
                // details) and the same detail stored on the product.
                product.activeChildProduct = tempActiveChild.copy(
                        price = Price(ticketDetail.first?.priceBrutto ?: 0.0),
                        ticketDetail = ticketDetail.first
                )
            }

        } else if (isDirectPurchase) {
              // The product itself becomes the child, and its price is set only when main ticket
              // details already exist.
              product.activeChildProduct = ChildProduct(
                      efaId =  product.efaId,
                      name =  product.name,
                      ticketDetail =  product.mainTicketDetail
                  )
            if (product.mainTicketDetail != null) {
                product.activeChildProduct!!.price = Price(product.mainTicketDetail!!.priceBrutto)
            }
        }

        val currentActiveChild: ChildProduct? = product.activeChildProduct
        // Credit adjustment runs only with an active child and a totalCredit above 1, and it needs
        // a non-null efaBackend.
        if (currentActiveChild != null && product.totalCredit > 1) {
            //supports multiple initial credit
            checkAndAdjustAvailableCredit(product, efaBackend!!, shopBackend, loginParameters, shoppingCart)
        }

        return null
    }


    override fun generateCustomProductOptions(parentBlueprint : ParentProductBlueprint?, blueprintListObject : JsonObject, isExternal : Boolean): List<ProductOption> {
        val newProductOptions = mutableListOf<ProductOption>()

        // The generator is chosen by the parent blueprint's tariff, which is null when there is no
        // blueprint.
        val generator = ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)

        // Options are added in the order origin stop, date/time, product number, ticket holder. A
        // generator that returns null adds nothing.
        generator.generateOriginStopOption(blueprintListObject)?.let { //od stops
            newProductOptions.add(it)
        }

        generator.generateDateTimeOption(blueprintListObject,isExternal)?.let { //time
            newProductOptions.add(it)
        }

        generator.generateProductNumberOption(blueprintListObject)?.let { //product number
            newProductOptions.add(it)
        }

        generator.generateTicketHolderOption(blueprintListObject)?.let { //ticketholder
            newProductOptions.add(it)
        }

        return newProductOptions
    }


    override fun getOriginalProduct(productDataForm: ProductDataForm, productList: List<Product>, isDirectPurchase : Boolean): Product? {

        return if (productDataForm.efaId.isNotEmpty()) {
            // Only the part before the first dash is matched, so a form efaId of "123-4" finds the
            // product with efaId "123". An empty efaId finds nothing.
            productList.firstOrNull{ it.efaId == productDataForm.efaId.split("-")[0] && it.tariff.equals(tariffKey,true)}
        } else {
            null
        }
    }

    override suspend fun repurchaseProductFromMyTicket(myTicket: MyTicket, originalProductList: List<Product>, efaBackend: EFA) : Pair<Product?, TicketingError?> {

        // The parent product is found by matching its efaId to the ticket's ticketClass and its
        // tariff to tariffKey.
        val parentProduct = originalProductList.firstOrNull(){
            (it.efaId == myTicket.ticketClass && it.tariff.equals(tariffKey,true))
        }

        if (parentProduct == null) {
            return Pair(null,
                        TicketingError.productDataFormError(ProductDataFormErrorCodes.NoMatchingProduct.code, "There isn't a matching product")
            )
        }

        val newList = mutableListOf<ProductOption>()

        // Each known option is copied into the new required list; option types not listed here are
        // dropped.
        parentProduct.allProductOptions().forEach { productOption ->
            when(productOption){

                is DateTimeProductOption -> newList.add(productOption.copy())

                is PriceLevelProductionOption -> {
                    // The price level is pinned to the ticket's level, as both the only allowed
                    // value and the selection.
                    val actualData = PriceLevel(myTicket.priceLevel)
                    newList.add(productOption.copy(availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel)), actualData = actualData))
                }

                is RelationIdStopZoneProductionOption -> newList.add(productOption.copy())

                is RelationIdProductInstanceProductionOption -> {
                    val actualData = productOption.copy()

                    val ticketingEFANetwork = DefaultTicketingEfaNetworkProvider(efaBackend)

                    // If the instance request yields null, the copied option is added unchanged.
                    // For purchased tickets the selection is the instance with the same
                    // areaNumber, or null when none matches.
                    ticketingEFANetwork.requestProductInstance(
                        myTicket.priceLevel,
                        myTicket.ticketClass,
                        myTicket.tariff.lowercase(),
                    )?.let { productInstanceList ->
                        actualData.availableDataList = productInstanceList

                        actualData.priceLevel = myTicket.priceLevel

                        //the purchased ticketdetails contains pl and area information which we can use to determine the user choice
                        if (myTicket is PurchasedMyTicket) {
                            actualData.actualData = productInstanceList.firstOrNull{
                                it.areaNumber == myTicket.areaNumber
                            }
                        }
                    }

                    newList.add(actualData)
                }

                is StartStopProductOption -> {

                    // Tickets that are not PurchasedMyTicket get an empty origin id and name.
                    var origin = ""
                    var originName = ""

                    if (myTicket is PurchasedMyTicket) {
                        origin = myTicket.origin
                        originName = myTicket.originName
                    }
                    newList.add(productOption.copy(actualData = TicketStop(origin, originName)))
                }

                is PassengerInfoProductOption -> newList.add(productOption.copy())

                is ProductNumberProductOption -> newList.add(productOption.copy())

                is PassengerCountProductOption -> {

                    var passengerCount : Int? = null

                    if (myTicket is PurchasedMyTicket) {
                        // The last character of ticketId is read as a digit, so an id ending in
                        // "2" gives 2 passengers; other tickets leave the count null.
                        passengerCount = myTicket.ticketId[myTicket.ticketId.length - 1] - '0'
                    }
                    newList.add(productOption.copy(actualData = passengerCount))
                }

                else -> {}
            }
        }

        // Only child products whose price levels include the ticket's level are kept.
        val cpList = parentProduct.childProducts.filter { (it.priceLevels.map { l -> l.value }.contains(myTicket.priceLevel)) }

        // The copy carries only the rebuilt required options; configurable and optional options
        // are cleared.
        val tempProduct = parentProduct.copy(
                customRequiredOptions = newList,
                configurableOptions = emptyList(),
                customOptionalOptions = emptyList(),
                childProducts = cpList,
        )

        return Pair(tempProduct, null)
    }
}
