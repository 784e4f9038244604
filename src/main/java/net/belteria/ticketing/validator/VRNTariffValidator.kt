/*
 * Applies the VRN tariff rules to ticket products. It builds product options from blueprint JSON
 * and finds the product that matches a form's efaId. It rebuilds a purchasable product from a
 * credit ticket or a past ticket by copying chosen options and filtering child products by price
 * level. For direct purchases, it calls the EFA network provider for stop zones, stop tariffs and
 * ticket details, then writes the results back into the product's option objects and its active
 * child product. Those objects are changed in place, so callers see the filled zones, price levels
 * and active child on the same Product instance they passed in.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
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
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.shop.CreditMyTicket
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
 * Validator bound to the key VRN; every product lookup below compares product.tariff with this key
 * ignoring case, so "vrn" and "VRN" both match.
 */
class VRNTariffValidator : TariffValidator() {

    override val tariffKey = "VRN"

    /**
     * Builds the option list in a fixed order: origin stop, an optional price level, date time,
     * zone id, zone name, product number and ticket holder. A generator result that is null is
     * skipped rather than added. The generator is chosen by the parent blueprint's tariff, and a
     * null parent passes null to getGenerator.
     */
    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): List<ProductOption> {
        val productOptions = arrayListOf<ProductOption>()
        val productOptionGenerator =
            ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)
        //Generate origin stop option based on the blueprint data
        val stopOption = productOptionGenerator.generateOriginStopOption(blueprintListObject)
        stopOption?.let { productOptions.add(it) }

        //Always add PriceLevels for Stop tarifs
        if (blueprintListObject.containsKey("PriceLevel")) {
            when ((blueprintListObject["PriceLevel"] as JsonObject).let {
                if (it.containsKey(
                        "Type"
                    )
                ) {
                    it["Type"]!!.jsonPrimitive.content
                } else {
                    null
                }
            }) {
                "stoptariff" -> {
                    // Only a stoptariff blueprint gets this option, and it starts with no levels;
                    // validateProduct later fills availablePriceLevels from the stop tariff
                    // response.
                    val priceLevelProductOption = PriceLevelProductionOption(availablePriceLevels = arrayListOf())
                    productOptions.add(priceLevelProductOption)
                }
                else -> {
                    //noting to do
                }
            }
        }
        //Generate datetime option based on the blueprint data
        val dateTime = productOptionGenerator.generateDateTimeOption(blueprintListObject, isExternal)
        dateTime?.let { productOptions.add(it) }
        //Generate origin zone id option based on the blueprint data
        val zoneIdOption = productOptionGenerator.generateOriginZoneIdOption(blueprintListObject)
        zoneIdOption?.let { productOptions.add(it) }
        //Generate origin zone name option based on the blueprint data
        val zoneNameOption = productOptionGenerator.generateOriginZoneNameOption(blueprintListObject)
        zoneNameOption?.let { productOptions.add(it) }
        //Generate product number option based on the blueprint data
        val descriptionOption = productOptionGenerator.generateProductNumberOption(blueprintListObject)
        descriptionOption?.let { productOptions.add(it) }
        //Generate can be ordered for otherPassenger option based on the blueprint data
        val canBeOrderedForOtherPassengerOption =
            productOptionGenerator.generateTicketHolderOption(blueprintListObject)
        canBeOrderedForOtherPassengerOption?.let { productOptions.add(it) }
        return productOptions
    }

    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        // An empty efaId gives null without searching. Otherwise only the part before the first
        // dash is compared, e.g. form efaId "4711-2" looks for a product with efaId "4711".
        return if (productDataForm.efaId.isNotEmpty()) {
            val productEfaId = productDataForm.efaId.split("-")[0]
            // Returns the first product whose efaId and tariff both match, or null when none does.
            productList.find { product ->
                product.efaId == productEfaId && product.tariff.equals(
                    tariffKey,
                    ignoreCase = true
                )
            }
        } else {
            null
        }
    }


    @Suppress("SENSELESS_COMPARISON")
    override fun validateCreditMyTicketForProduct(creditTicket: CreditMyTicket, originalProductList: List<Product>): Pair<Product?, TicketingError?> {
        // A credit ticket without an id is rejected before any lookup, with the NotValidEfaId
        // code.
        if (creditTicket.ticketId.isEmpty()) {
            return Pair(
                null,
                TicketingError.productDataFormError(
                    ProductDataFormErrorCodes.NotValidEfaId.code,
                    "Efa id is not valid"
                )
            )
        }

        // The first lookup matches ticketClass within the VRN tariff. If that fails, the fallback
        // matches the ticket id against efaId in any tariff.
        return (originalProductList.find { it.efaId == creditTicket.ticketClass && it.tariff.equals(tariffKey, ignoreCase = true) }
            ?: originalProductList.find { it.efaId == creditTicket.ticketId })?.let { originalProduct ->
            val copiedProductOptions = arrayListOf<ProductOption>()

            // Only the option types listed here are carried over; zone, passenger count and any
            // other options are dropped from the rebuilt product.
            originalProduct.allProductOptions().forEach { productOption ->
                when (productOption) {
                    is DateTimeProductOption -> {
                        copiedProductOptions.add(productOption.copy())
                    }
                    is PriceLevelProductionOption -> {
                        // The credit's price level becomes the only choice, the selected value and
                        // the initial value, with isFixed set. validateProduct therefore returns
                        // NotValidStop if the chosen stop's tariffs do not offer this level,
                        // instead of clearing it.
                        val priceLevel = PriceLevel(creditTicket.priceLevel)
                        copiedProductOptions.add(productOption.copy(isFixed = true, availablePriceLevels = listOf(PriceLevel(creditTicket.priceLevel)), actualData = priceLevel, initialData = priceLevel))
                    }
                    is RelationIdStopZoneProductionOption -> {
                        copiedProductOptions.add(productOption.copy())
                    }
                    is RelationIdValueProductionOption -> {
                        copiedProductOptions.add(productOption.copy())
                    }
                    is StartStopProductOption -> {
                        copiedProductOptions.add(productOption.copy())
                    }
                    is PassengerInfoProductOption -> {
                        copiedProductOptions.add(productOption.copy())
                    }
                    is ProductNumberProductOption -> {
                        copiedProductOptions.add(productOption.copy())
                    }
                    else -> {}
                }
            }

            // Keeps the children that list the credit's price level. When no child lists it, every
            // child of the original product is kept so the product still has children.
            var bufferChildList = filterChildProductsBasedOnPriceLevel(creditTicket.priceLevel, originalProduct)
            if(bufferChildList.isEmpty()){
                bufferChildList = originalProduct.childProducts
            }

            // The copied options become the only required options; configurable and optional
            // option lists are emptied.
            return Pair(originalProduct.copy(customRequiredOptions = copiedProductOptions, configurableOptions = emptyList(), customOptionalOptions = emptyList(), childProducts = bufferChildList), null)
        } ?: run {
            // Reached when neither lookup found a product.
            return Pair(
                null,
                TicketingError.productDataFormError(
                    ProductDataFormErrorCodes.NoMatchingProduct.code,
                    "There isn't a matching product"
                )
            )
        }
    }

    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, TicketingError?> {
        // Unlike the credit path, there is no fallback lookup by ticket id: only ticketClass
        // within the VRN tariff is tried.
        return originalProductList.find { it.efaId == myTicket.ticketClass && it.tariff.equals(tariffKey, ignoreCase = true) }?.let { originalProduct ->
            val copiedProductOptions = arrayListOf<ProductOption>()

            originalProduct.allProductOptions().forEach { productOption ->
                when (productOption) {
                    is DateTimeProductOption -> {
                        copiedProductOptions.add(productOption.copy())
                    }
                    is PriceLevelProductionOption -> {
                        val priceLevel = PriceLevel(myTicket.priceLevel)
                        // The past price level is offered as the only choice and set as the
                        // initial value. It is neither fixed nor set as actualData here, so the
                        // selection stays open.
                        copiedProductOptions.add(productOption.copy(availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel)), initialData = priceLevel))
                    }
                    is RelationIdStopZoneProductionOption -> {
                        copiedProductOptions.add(productOption.copy())
                    }
                    is RelationIdProductInstanceProductionOption -> {
                        val copiedProductOption = productOption.copy()
                        // A network request is made for this option. When it returns null, the
                        // copy keeps the data list and price level it already had.
                        DefaultTicketingEfaNetworkProvider(
                            efaBackend
                        ).requestProductInstance(
                            priceLevel = myTicket.priceLevel,
                            productId = myTicket.ticketClass,
                            tariffAuthority = myTicket.tariff.lowercase()
                        )?.let { productInstances ->
                            copiedProductOption.availableDataList = productInstances
                            copiedProductOption.priceLevel = myTicket.priceLevel
                            if(myTicket is PurchasedMyTicket){
                                // For purchased tickets, the instance with the same areaNumber is
                                // preselected; if none matches, actualData becomes null.
                                copiedProductOption.actualData = productInstances.firstOrNull{ it.areaNumber == myTicket.areaNumber}
                            }
                        }
                        copiedProductOptions.add(copiedProductOption)
                    }
                    is StartStopProductOption -> {
                        // Only purchased tickets carry an origin; other tickets get a stop with
                        // empty id and name.
                        val stop = if (myTicket is PurchasedMyTicket) {
                            TicketStop(id = myTicket.origin, myTicket.originName)
                        } else {
                            TicketStop("", "")
                        }
                        copiedProductOptions.add(productOption.copy(actualData = stop))
                    }
                    is PassengerInfoProductOption -> {
                        copiedProductOptions.add(productOption.copy())
                    }
                    is ProductNumberProductOption -> {
                        copiedProductOptions.add(productOption.copy())
                    }
                    is PassengerCountProductOption -> {
                        // The last character of the ticket id holds the passenger count
                        val count = if (myTicket is PurchasedMyTicket) {
                            // Char minus '0' gives the digit's numeric value, e.g. a ticket id
                            // ending in '2' yields 2. Tickets that are not purchased get a null
                            // count.
                            myTicket.ticketId.last() - '0'
                        } else {
                            null
                        }
                        copiedProductOptions.add(productOption.copy(actualData = count))
                    }
                    else -> {
                        //ignore it
                    }
                }
            }
            // There is no fallback to all children here, unlike the credit path, so the list is
            // empty when no child lists the ticket's price level.
            val bufferChildList = filterChildProductsBasedOnPriceLevel(myTicket.priceLevel, originalProduct)
            val copiedProduct = originalProduct.copy(customRequiredOptions = copiedProductOptions, configurableOptions = emptyList(), customOptionalOptions = emptyList(), childProducts = bufferChildList)
            return Pair(copiedProduct, null)
        } ?: run {
            return Pair(
                null,
                TicketingError.productDataFormError(
                    ProductDataFormErrorCodes.NoMatchingProduct.code,
                    "There isn't a matching product"
                )
            )
        }
    }

    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): TicketingError? {
        // The permission check runs only when login parameters are given, and its error ends
        // validation at once.
        loginParameters?.let {
            val permissionsError =
                checkPermissions(product, it, personalizationBackend)
            permissionsError?.let {
                return it
            }
        }
        // When the purchase is not direct, no stop or price level checks are done at all.
        if (!isDirectPurchase) {
            return null
        }
        val priceLevelOption =
            product.getProductOption<PriceLevelProductionOption>()
        val dateTimeOption =
            product.getProductOption<DateTimeProductOption>()
        val stopOption =
            product.getProductOption<StartStopProductOption>()

        // Products lacking any of the three options skip the network checks entirely.
        if (stopOption == null || priceLevelOption == null || dateTimeOption == null) {
            setSelectedChild(product)
            return null
        }

        val selectedStop = stopOption.actualData
        // When no date is chosen, a new DateTime() is used for both network requests.
        val date = dateTimeOption.actualData ?: DateTime()

        // With no stop selected, all network steps are skipped, and the method still reaches
        // setSelectedChild at the end.
        selectedStop?.let {
            val stopZoneResult =
                DefaultTicketingEfaNetworkProvider(
                    efaBackend!!
                )
                    .requestStopZone(name_szi = it.id, dateTime = date)
            if (stopZoneResult.second != null) {
                return stopZoneResult.second
            }
            val zones = stopZoneResult.first
            // A null zone list is treated as no data rather than an error, and validation passes.
            if (zones == null) {
                setSelectedChild(product)
                return null
            }

            // This filter only checks that at least one zone belongs to the product's tariff. The
            // zone name and id below are still built from every returned entry.
            val selectedZone = zones.filter { zone ->
                zone.tariffAuthority.equals(product.tariff, ignoreCase = true)
            }
            if (selectedZone.isEmpty()) {
                return TicketingError(
                    TicketingErrorCodes.NotValidStop.code,
                    ""
                )
            }
            val originZoneNameOption =
                product.getProductOption<OriginZoneNameProductOption>()
            val originZoneIdOption =
                product.getProductOption<OriginZoneIdProductOption>()
            // Zone lists of all entries are joined into one string, e.g. [["101"], ["102","103"]]
            // gives "101/102/103". The same string is stored as both zone name and zone id, and
            // null is stored when there are no zones.
            val zoneListData =
                zones.mapNotNull { currentSelectedZone -> currentSelectedZone.zones }.flatten()

            var name =
                if (zoneListData.isNotEmpty()) zoneListData.joinToString("/") else null
            var id =
                if (zoneListData.isNotEmpty()) zoneListData.joinToString("/") else null
            originZoneNameOption?.actualData = name
            originZoneIdOption?.actualData = id

            // The tariff is lowercased and must be non-null, and the product's own efaId is sent
            // as the ticket type.
            val stopTariffResult = DefaultTicketingEfaNetworkProvider(
                efaBackend
            )
                .requestStopTariff(
                    tariff = product.tariff!!.lowercase(),
                    ticketType = product.efaId,
                    stopId = it.id,
                    dateTime = date
                )

            if (stopTariffResult.second != null) {
                return stopTariffResult.second
            }


            val stopTarifs = stopTariffResult.first
            if (stopTarifs == null) {
                logger.error {
                    "StopTariff response is null"
                }
                return TicketingError(
                    TicketingErrorCodes.NotValidStop.code,
                    "StopTariff response is null"
                )
            }

            if (stopTarifs.isEmpty()) {
                logger.error {
                    "StopTariff response is empty"
                }
                return TicketingError(
                    TicketingErrorCodes.NotValidStop.code,
                    ""
                )
            }
            // Each tariff entry becomes one level. Its first argument is priceLevelPublished,
            // which must be non-null. Its second is "published/relation", e.g. "3/Nord", or an
            // empty string when there is no relation name.
            val currentPriceLevels = stopTarifs.map {
                PriceLevel(
                    it.priceLevelPublished!!,
                    if (it.relationName.isNullOrEmpty()) "" else "${it.priceLevelPublished}/${it.relationName}"
                )
            }
            priceLevelOption.availablePriceLevels = currentPriceLevels
            // A single offered level is selected automatically.
            if (priceLevelOption.availablePriceLevels.size == 1) {
                priceLevelOption.actualData = priceLevelOption.availablePriceLevels.first()
            }
            // A selection that the stop does not offer is an error when fixed, as for credit
            // tickets; otherwise it is cleared so the user must choose again.
            if (priceLevelOption.actualData?.let { !currentPriceLevels.contains(it) } == true) {
                if (priceLevelOption.isFixed) {
                    logger.error {
                        "Fixed price level is not available for the selected stop"
                    }
                    return TicketingError(
                        TicketingErrorCodes.NotValidStop.code,
                        ""
                    )
                } else {
                    priceLevelOption.actualData = null
                }
            }
        }
        setSelectedChild(product)
        return null
    }

    override suspend fun setUpActiveChildProduct(
        product: Product, isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?
    ): TicketingError? {
        val mainProduct = product
        // Resolves a child product when the purchase is not direct or the product has children. A
        // direct purchase of a product without children uses the product itself as its child.
        if (!isDirectPurchase || product.childProducts.isNotEmpty()) {
            val dateTimeOption =
                product.getProductOption<DateTimeProductOption>()

            var activeChildProductResult: Pair<ChildProduct?, TicketingError?>? = null
            // On a direct purchase the active child is recomputed every time; otherwise it is
            // computed only when none is set yet, and the result stays null.
            if (isDirectPurchase || product.activeChildProduct == null) {
                activeChildProductResult = getActiveChildProduct(product)
            }
            activeChildProductResult?.second?.let {
                return it
            }
            // A direct purchase needs a resolved child; without one, the option combination is
            // reported as not valid.
            if(isDirectPurchase && activeChildProductResult?.first == null){
                return TicketingError(
                    TicketingErrorCodes.NotValidCombination.code,
                    ""
                )
            }
            logger.debug{"activechild result=${activeChildProductResult?.first}"}


            // Ticket details are fetched on every non-direct call. On a direct purchase they are
            // fetched only when the resolved child's efaId differs from the current one, so an
            // unchanged child keeps its price.
            if (!isDirectPurchase || product.activeChildProduct?.efaId != activeChildProductResult?.first?.efaId) {
                val activeChildProductTemp =
                    if (!isDirectPurchase && product.activeChildProduct != null) {
                        product.activeChildProduct
                    } else {
                        activeChildProductResult?.first
                    }
                logger.debug{"tempactivechild !=null ->${activeChildProductTemp != null}"}
                if (activeChildProductTemp == null) {
                    return null
                }
                // efaBackend must be non-null here. A null tariff is sent as an empty string, and
                // a missing order date as a new DateTime().
                val detailsPair =
                    DefaultTicketingEfaNetworkProvider(
                        efaBackend!!
                    )
                        .requestTicketDetails(
                            product.tariff ?: "",
                            activeChildProductTemp.efaId,
                            dateTimeOption?.orderDateTime ?: DateTime()
                        )
                if (detailsPair.second != null) {
                    return detailsPair.second
                }

                // The child's price is the gross price from the details, or 0.0 when the details
                // are null. The same details are also stored on the main product.
                val activeChildProduct = activeChildProductTemp.copy(
                    price = Price(detailsPair.first?.priceBrutto ?: 0.0),
                    ticketDetail = detailsPair.first
                )

                mainProduct.mainTicketDetail = detailsPair.first
                mainProduct.activeChildProduct = activeChildProduct
            }
        } else if (isDirectPurchase) {
            // The fallback child copies the product's efaId and name. It gets a price only when
            // mainTicketDetail is already present.
            mainProduct.activeChildProduct = ChildProduct(
                efaId = product.efaId,
                name = product.name,
                ticketDetail = mainProduct.mainTicketDetail
            )
            mainProduct.mainTicketDetail?.let {
                mainProduct.activeChildProduct?.let { activeChild ->
                    activeChild.price =  Price(mainProduct.mainTicketDetail!!.priceBrutto)
                }
            }
        }
        // Credit is checked only when an active child exists and totalCredit is above 1, and
        // efaBackend must then be non-null.
        if (mainProduct.activeChildProduct != null && mainProduct.totalCredit > 1) {
            checkAndAdjustAvailableCredit(
                mainProduct,
                efaBackend!!,
                shopBackend,
                loginParameters,
                shoppingCart
            )

        }
        return null
    }

    //Helper functions
    private fun filterChildProductsBasedOnPriceLevel(priceLevel: String, originalProduct: Product): List<ChildProduct> {
        // Keeps the children whose price level values include the given value, e.g. "2" keeps a
        // child with levels "1" and "2". The result is empty when no child matches.
        return originalProduct.childProducts.filter { it.priceLevels.map { l -> l.value }.contains(priceLevel) }
    }
}
