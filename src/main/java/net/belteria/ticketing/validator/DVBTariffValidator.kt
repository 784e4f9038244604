/*
 * Validates DVB tariff products and fills in their ticket data. Blueprint JSON becomes a fixed
 * sequence of generated product options. A submitted data form or an earlier purchase is mapped
 * onto a matching catalogue product. During a direct purchase, successive validateProduct calls
 * drive the origin and target zone choices through EFA tariff-area requests. They compare each
 * call with the product saved in lastValidatedProduct and reset dependent options when an earlier
 * choice changes. setUpActiveChildProduct then requests ticket details, stores the product id,
 * validity, price and mainTicketDetail that getBasicTicketDetails later returns, and may run the
 * credit check.
 */
package net.belteria.ticketing.validator

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.efa.model.EFA
import net.belteria.ticketing.AuthorizationPermissionProductionOption
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.EndStopProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductDescription
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.ValidUntilProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.TicketDetail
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

import kotlinx.serialization.json.JsonObject

/**
 * Holds per-instance state in lastValidatedProduct, so the zone-change detection in
 * validateProduct only works when the same instance sees one product's successive edits.
 */
class DVBTariffValidator : TariffValidator() {

    /**
     * Compared case-insensitively against Product.tariff in getOriginalProduct and
     * repurchaseProductFromMyTicket.
     */
    override val tariffKey = "dvb"

    /**
     * Builds the DVB option list from one blueprint entry by asking the tariff's generator for
     * each option kind in turn. Origin and target zone and origin stop get false as their second
     * argument, while the date option gets isExternal.
     */
    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): MutableList<ProductOption> {
        val productOptions = mutableListOf<ProductOption>()
        // The generator is chosen from the parent blueprint's tariff, so a null parentBlueprint
        // passes a null tariff to getGenerator.
        val generator =
            ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)
        val priceLevelOption = generator.generatePriceLevelOption(
            blueprintListObject,
            parentBlueprint?.childProducts
        )
        // Each generator result may be null and is then skipped. The list keeps call order: price
        // level, origin zone, target zone, origin stop, date, valid-until, product number, ticket
        // holder.
        priceLevelOption?.let { productOptions.add(it) }

        val originZoneIdOption =
            generator.generateOriginZoneIdOption(blueprintListObject, false)
        originZoneIdOption?.let { productOptions.add(it) }

        val targetZoneIdOption =
            generator.generateTargetZoneIdOption(blueprintListObject, false)
        targetZoneIdOption?.let { productOptions.add(it) }


        val startStopProductOption =
            generator.generateOriginStopOption(blueprintListObject, false)
        startStopProductOption?.let { productOptions.add(it) }

        val dateTimeOption =
            generator.generateDateTimeOption(blueprintListObject, isExternal)
        dateTimeOption?.let { productOptions.add(it) }

        val validUntilOption =
            generator.generateValidUntilOption(blueprintListObject)
        validUntilOption?.let { productOptions.add(it) }

        val productNumberOption =
            generator.generateProductNumberOption(blueprintListObject)
        productNumberOption?.let { productOptions.add(it) }

        val ticketHolderOption =
            generator.generateTicketHolderOption(blueprintListObject)
        ticketHolderOption?.let { productOptions.add(it) }
        return productOptions
    }

    /**
     * Finds the catalogue product for a form by the part of efaId before the first "_", checking
     * child products first and only then the parents' own ids.
     */
    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        // Example: efaId "15012_3" gives "15012". An efaId without "_" is used whole, and one
        // starting with "_" yields an empty id and a null result.
        val extractId = productDataForm.efaId.split("_")[0]
        return if (extractId.isNotEmpty()) {
            // This child match does not check the tariff, so a product from another tariff whose
            // child carries the id wins here.
            val product1 = productList.find { p ->
                p.childProducts.any { it.efaId == extractId }
            }
            // The fallback accepts an exact id or a product id that is a prefix of the extracted
            // one, e.g. product "150" for "15012", but only for the dvb tariff.
            return product1 ?: productList.find { p ->
                (p.efaId == extractId || extractId.startsWith(p.efaId)) && p.tariff.equals(
                    tariffKey,
                    ignoreCase = true
                )
            }
        } else null
    }

    /**
     * Maps a submitted data form onto a copy of the matching catalogue product. It returns either
     * that product or an error, never both. The checks run in this order: efaId present, product
     * found, area restriction, use quota, then every option's required data.
     */
    override suspend fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        productDescriptions: Map<String, ProductDescription>,
        efa: EFA
    ): Pair<Product?, TicketingError?> {
        // Rejects an empty efaId before any lookup.
        if (productDataForm.efaId.isEmpty()) return Pair(
            null,
            TicketingError.productDataFormError(
                code = ProductDataFormErrorCodes.NotValidEfaId.code,
                message = "Efa id is not valid"
            )
        )

        val originalProduct = getOriginalProduct(
            productDataForm, originalTripResultsProductList,
            false
        )
        if (originalProduct == null) {
            val e = TicketingError.productDataFormError(
                code = ProductDataFormErrorCodes.NoMatchingProduct.code,
                message = "There isn't a matching product"
            )
            return Pair(null, e)
        }

        // Area restriction check
        originalProduct.areaRestriction?.let {
            // String.equals with a null argument is false, so a product with a restriction rejects
            // a form that has none. Products without a restriction skip this check entirely.
            if (!it.equals(productDataForm.areaRestriction, ignoreCase = true))
                return Pair(
                    null,
                    TicketingError.productDataFormError(
                        code = ProductDataFormErrorCodes.AreaRestrictionNotMet.code,
                        message = "The area restriction of the data form does not match the product's restriction"
                    )
                )
        }

        val mappedProductOptions = mutableListOf<ProductOption>()
        val originalProductOptions: List<ProductOption> =
            originalProduct.allProductOptions()


        // In this class hasRequiredChildProductData only checks useQuota, so a quota below 1 ends
        // validation here.
        hasRequiredChildProductData(
            productDataForm = productDataForm,
            usableProductOptions = originalProductOptions
        )?.let {
            return Pair(null, it)
        }

        for (originalProductOption in originalProductOptions) {
            // The first option missing its required form data aborts the whole mapping with that
            // pair's error; already mapped options are discarded.
            val pair = hasRequiredProductOptionData(
                originalProductOption,
                productDataForm
            )
            if (!pair.first)
                return Pair(null, pair.second)

            // Any option type not listed below falls into the empty else branch and is left out of
            // mappedProductOptions, so it is absent from the returned product's required options.
            when (originalProductOption) {
                is DateTimeProductOption -> {
                    // A FIXED_NOW date keeps its original values and the form's validFrom is not
                    // parsed for it.
                    if (originalProductOption.type == DateTimeProductOption.Type.FIXED_NOW) {
                        mappedProductOptions.add(originalProductOption.copy())
                        continue
                    }
                    // The same parsed instant becomes both initial and actual data.
                    val date = ISO8601Formatter.parse(productDataForm.validFrom)
                    mappedProductOptions.add(
                        originalProductOption.copy(
                            isEnabled = true,
                            initialData = date,
                            actualData = date
                        )
                    )
                }

                is ValidUntilProductOption -> {
                    mappedProductOptions.add(originalProductOption.copy())
                }

                is PriceLevelProductionOption -> {

                    // Receives the whole efaId, so the exact-match exception lists in
                    // customizePriceLevelText compare against any "_" suffix too, while the
                    // "102"/"103" prefix tests are unaffected.
                    val priceLevelText = customizePriceLevelText(
                        productDataForm.efaId, productDataForm.priceLevel
                    )

                    val actual = PriceLevel(
                        value = productDataForm.priceLevel,
                        displayValue = priceLevelText
                    )

                    // Only the form's level is offered, so the mapped option leaves no other level
                    // to choose.
                    val available = listOf(
                        PriceLevel(
                            value = productDataForm.priceLevel,
                            displayValue = priceLevelText
                        )
                    )
                    mappedProductOptions.add(
                        originalProductOption.copy(
                            availablePriceLevels = available,
                            actualData = actual,
                            initialData = actual
                        )
                    )
                }

                is StartStopProductOption -> {
                    // Both actual and initial data are set to the form's origin stop.
                    val ticketStop = productDataForm.originStop
                    mappedProductOptions.add(
                        originalProductOption.copy(
                            isEnabled = true,
                            actualData = productDataForm.originStop,
                            initialData = ticketStop
                        )
                    )
                }

                is EndStopProductOption -> {
                    // The end stop is copied from the form's destinationStop in the same way.
                    mappedProductOptions.add(
                        originalProductOption.copy(
                            isEnabled = true,
                            actualData = productDataForm.destinationStop,
                            initialData = productDataForm.destinationStop,
                        )
                    )
                }

                is OriginZoneIdProductOption -> {
                    // "name;id", or only the id when the area has no name
                    val area = productDataForm.relationKeys.firstOrNull()?.areas?.firstOrNull()
                    val areaName = area?.name
                    // Example: area name "Nord", id "7" gives "Nord;7". A null or empty name gives
                    // "7", and no relation key or area gives "".
                    val areaString = (if (!areaName.isNullOrEmpty()) "$areaName;" else "") + (area?.id ?: "")
                    mappedProductOptions.add(
                        originalProductOption.copy(
                            isEnabled = true,
                            actualData = areaString,
                            initialData = areaString
                        )
                    )

                }
                is ProductNumberProductOption -> {
                    // The product number is taken from the form as both actual and initial data.
                    mappedProductOptions.add(
                        originalProductOption.copy(
                            isEnabled = true,
                            actualData = productDataForm.productNumber,
                            initialData = productDataForm.productNumber
                        )
                    )
                }

                is AuthorizationPermissionProductionOption -> {
                    mappedProductOptions.add(originalProductOption.copy())
                }

                is PassengerInfoProductOption -> {
                    mappedProductOptions.add(originalProductOption.copy())
                }
                else -> {}
            }
        }
        // With zero or several child products no child is picked, and the name falls back to the
        // form.
        val childProduct = if (originalProduct.childProducts.size == 1) {
            originalProduct.childProducts.first()
        } else null

        // The single child's name overrides the form's ticket name.
        val ticketName = if (childProduct != null) childProduct.name else productDataForm.ticketName

        val ticketDetail = TicketDetail(
            relationKeys = productDataForm.relationKeys
        )

        // Same split as getOriginalProduct, so descriptions and the child id use the efaId without
        // its "_" suffix.
        val extractedId = productDataForm.efaId.split("_")[0]

        // A missing key yields "", which the ifEmpty fallbacks below replace with the catalogue
        // product's text.
        val productDescription =
            if (productDescriptions.containsKey(extractedId)) {
                productDescriptions[extractedId]!!.description
            } else ""
        val productShortDescription =
            if (productDescriptions.containsKey(extractedId)) {
                productDescriptions[extractedId]!!.shortDescription
            } else ""

        val childProductId = extractedId

        val areaNr = productDataForm.areaNumber
        // Name priority: single child's name, then the form's ticketName, then the product name
        // when the chosen value is null or empty.
        val cName = if (ticketName.isNullOrEmpty()) originalProduct.name else ticketName
        val cDescription = productDescription.ifEmpty { originalProduct.description }
        val cShortDescription = productShortDescription.ifEmpty { originalProduct.shortDescription }
        val cUseQuota = productDataForm.useQuota
        val cPassengerCount = productDataForm.passengerCount
        // The new child carries only the form's price level, with no display text, unlike the
        // option built above.
        val cPriceLevels = listOf(PriceLevel(productDataForm.priceLevel))
        val priceObject = Price(productDataForm.price)

        // Built purely from form values plus fallback texts and set below as the active child.
        val newChildProduct = ChildProduct(
            efaId = childProductId,
            description = cDescription,
            name = cName,
            shortDescription = cShortDescription,
            priceLevels = cPriceLevels,
            ticketDetail = ticketDetail,
            areaNumber = areaNr,
            passengerCount = cPassengerCount,
            useQuota = cUseQuota,
            price = priceObject
        )

        // Custom options and entitlement price levels are emptied so only the mapped options
        // describe the product. The built child is set as the active child rather than added to
        // childProducts.
        return Pair(
            originalProduct.copy(
                customRequiredOptions = mappedProductOptions,
                customOptionalOptions = emptyList(),
                configurableOptions = emptyList(),
                mainTicketDetail = ticketDetail,
                activeChildProduct = newChildProduct
            ), null
        )
    }

    /**
     * Customize the DVB price level name,
     * the text depends on the value of the price level and EFA id
     */
    private fun customizePriceLevelText(efaId: String, priceLevel: String): String {
        // Only "12" and "18" depend on the id. Example for "12": "10212" starts with "102" and
        // gives "1 Tarifzone", "10312" gives "Tarifzone Dresden", and "11012" gives the "außer
        // Tarifzone Dresden" text. Any unlisted level gives "".
        return when (priceLevel) {
            "12" -> {
                val exceptions = listOf(
                    "15012", "15212", "20212",
                    "20312", "20512", "25512", "20412"
                )
                // Exception ids must match exactly, and the "102" prefix is tested before "103".
                if (exceptions.contains(efaId) || efaId.startsWith("102")) {
                    "1 Tarifzone"
                } else {
                    if (efaId.startsWith("103")) {
                        "Tarifzone Dresden"
                    } else "1 Tarifzone (außer Tarifzone Dresden)"
                }
            }
            "14" -> {
                "Tarifzone Dresden"
            }
            "16" -> {
                "2 Tarifzonen"
            }
            "18" -> {
                val exceptions = listOf(
                    "30018", "30218", "30518", "35018", "35218"
                )
                // Only these exact ids get the surrounding-zone text; every other id with level
                // "18" gets "3 Tarifzonen".
                if (exceptions.contains(efaId)) {
                    "1 Tarifzone und umliegende"
                } else "3 Tarifzonen"
            }
            "20" -> {
                "VVO-Verbundraum"
            }
            else -> ""
        }
    }

    /**
     * Rebuilds a purchasable product from a ticket bought earlier. It matches the ticket class
     * against dvb product ids and presets the price level and origin stop from the ticket.
     */
    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, TicketingError?> {

        // Matching is by exact efaId, with no prefix or child lookup as in getOriginalProduct.
        val matchingProduct = originalProductList.find { p ->
            p.efaId == myTicket.ticketClass && p.tariff.equals(
                tariffKey,
                ignoreCase = true
            )
        }

        if (matchingProduct == null) {
            val e = TicketingError.productDataFormError(
                code = ProductDataFormErrorCodes.NoMatchingProduct.code,
                message = "There isn't a matching product"
            )
            return Pair(null, e)
        }

        val mappedProductOptions = mutableListOf<ProductOption>()
        val originalProductOptions: List<ProductOption> = matchingProduct.allProductOptions()

        for (originalProductOption in originalProductOptions) {
            when (originalProductOption) {
                is DateTimeProductOption -> mappedProductOptions.add(
                    originalProductOption.copy()
                )
                is PriceLevelProductionOption -> {
                    // Only actualData and availablePriceLevels are replaced; initialData keeps the
                    // catalogue value.
                    mappedProductOptions.add(
                        originalProductOption.copy(
                            availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel)),
                            actualData = PriceLevel(myTicket.priceLevel)
                        )
                    )
                }
                is StartStopProductOption -> {
                    // Only a PurchasedMyTicket carries origin data; other MyTicket kinds produce a
                    // stop with empty id and name.
                    val originCode = if (myTicket is PurchasedMyTicket) myTicket.origin else ""
                    val originName = if (myTicket is PurchasedMyTicket) myTicket.originName else ""
                    mappedProductOptions.add(
                        originalProductOption.copy(
                            actualData = TicketStop(
                                id = originCode,
                                name = originName
                            )
                        )
                    )
                }
                is ProductNumberProductOption -> {
                    mappedProductOptions.add(originalProductOption.copy())
                }
                is PassengerInfoProductOption -> {
                    mappedProductOptions.add(originalProductOption.copy())
                }

                else -> {}
            }
        }

        // Replaces childProducts with those offering the ticket's price level. The list is empty
        // when none do, and the result is still returned without error.
        val activeChildProduct = filterChildProductsBasedOnPriceLevel(myTicket.priceLevel, matchingProduct)

        val mappedProduct = matchingProduct.copy(
            customRequiredOptions = mappedProductOptions,
            customOptionalOptions = emptyList(),
            configurableOptions = emptyList(),
            childProducts = activeChildProduct
        )
        return Pair(mappedProduct, null)
    }

    private fun filterChildProductsBasedOnPriceLevel(priceLevel: String, originalProduct: Product): List<ChildProduct> {
        // A child is kept if any of its price levels has exactly this value; order is preserved.
        return originalProduct.childProducts.filter { it.priceLevels.map { l -> l.value }.contains(priceLevel) }
    }

    override fun hasRequiredChildProductData(
        productDataForm: ProductDataForm,
        usableProductOptions: List<ProductOption>
    ): TicketingError? {
        // Zero or negative quota is rejected. Any quota of 1 or more passes, since no other field
        // is checked.
        if (productDataForm.useQuota < 1)
            return TicketingError.productDataFormError(
                code = ProductDataFormErrorCodes.UseQuotaIsLessThanOne.code,
                message = "Use quota cannot be less than 1"
            )
        return null
    }

    /**
     * Product seen at the end of the last completed validateProduct call; comparing its options
     * with the current ones shows which choice changed. It is null before the first call.
     */
    private var lastValidatedProduct: Product? = null

    /**
     * Runs only for direct purchases. Changes cascade: a new price level clears the stop, target
     * and product number and reloads the origin zones. A new origin clears the target and product
     * number and reloads the target zones, and a new target clears the product number. It returns
     * an error only when the target-zone request fails.
     */
    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): TicketingError? {
        // Non-direct purchases return here without updating lastValidatedProduct.
        if (!isDirectPurchase) return null
        // product.selectedChild, used as ticketID in both tariff-area requests, is read only after
        // this call.
        setSelectedChild(product)
        val productNumberOption = product.getProductOption<ProductNumberProductOption>()
        val priceLevelOption = product.getProductOption<PriceLevelProductionOption>()
        val previousPriceLevelOption = lastValidatedProduct?.getProductOption<PriceLevelProductionOption>()
        val startStopOption = product.getProductOption<StartStopProductOption>()
        val originZonesOption = product.getProductOption<OriginZoneIdProductOption>()
        val previousOriginZonesOption = lastValidatedProduct?.getProductOption<OriginZoneIdProductOption>()
        val targetZonesOption = product.getProductOption<TargetZoneIdProductOption>()
        val previousTargetZonesOption = lastValidatedProduct?.getProductOption<TargetZoneIdProductOption>()
        val dateTimeOption = product.getProductOption<DateTimeProductOption>()

        // On the first call the previous value is null, so any chosen level counts as a change.
        if (priceLevelOption?.actualData != previousPriceLevelOption?.actualData) {
            productNumberOption?.actualData = null // reset product id
        }

        // Without a level or an origin-zone option nothing is requested, but the product is still
        // stored as the new reference.
        if (priceLevelOption?.actualData == null || originZonesOption == null) {
            lastValidatedProduct = product
            return null
        }

        // Non-null here because the check above returned otherwise.
        val tempPriceLevelValue = priceLevelOption.actualData!!.value

        // Origin zones are reloaded when none are known yet or the price level changed; every
        // choice depending on them is cleared first.
        if (originZonesOption.availableZones == null || originZonesOption.availableZones!!.isEmpty()
            || priceLevelOption.actualData != previousPriceLevelOption?.actualData
        ) {
            startStopOption?.actualData = null // reset origin stop
            targetZonesOption?.actualData = null // reset target zones
            targetZonesOption?.availableZones = null //reset target zones
            productNumberOption?.actualData = null // reset product id

            // region [requestTariffArea]
            val efaNetworkProvider = DefaultTicketingEfaNetworkProvider(defaultEfa = efaBackend!!)
            // The first request sends no start area. A missing date becomes the current time and a
            // missing selected child becomes an empty ticket id.
            val requestAreaResponse = efaNetworkProvider.requestTariffArea(
                tariff = product.tariff!!,
                dateTime = dateTimeOption?.actualData ?: DateTime(),
                ticketID = product.selectedChild?.efaId ?: "",
                priceLevel = tempPriceLevelValue
            )
            // Only the result is used; when it is null the options stay in their cleared state and
            // no error is returned.
            requestAreaResponse.first?.let { result ->
                var temp = result
                if (tempPriceLevelValue == "12") { // skip area id 10 for price level 12 when price level 14 is available
                    val ableTicketsContains14 = priceLevelOption.availablePriceLevels
                        .any { it.value == "14" }
                    if (ableTicketsContains14) {
                        // Drops details whose first area id is "10", but only for level "12" when
                        // "14" is offered. Missing relationKeys or areas throw here.
                        temp = temp.filterNot { ticketDetails ->
                            val areaId = ticketDetails.relationKeys!!.first().areas!!.first().id
                            areaId == "10"
                        }
                    }
                }

                // Each zone string is "name;id" from the first area of the first relation key,
                // e.g. "Nord;7"; a null name or id throws.
                originZonesOption.availableZones = temp.map { detail ->
                    val name = detail.relationKeys!!.first().areas!!.first().name!!
                    val id = detail.relationKeys!!.first().areas!!.first().id!!
                    "$name;$id"
                }

                // A stored origin not found in the new list is cleared with no replacement. One
                // that is found is still overwritten with the first zone, and an empty one gets
                // the first zone.
                if (originZonesOption.actualData != null && originZonesOption.actualData!!.isNotEmpty()) {
                    if (!originZonesOption.availableZones!!.contains(originZonesOption.actualData!!)) {
                        logger.debug { "resetting set origin zones" }
                        originZonesOption.actualData = null // reset selected origin zones
                    } else {
                        originZonesOption.actualData = originZonesOption.availableZones?.firstOrNull()
                    }
                } else {
                    originZonesOption.actualData = originZonesOption.availableZones?.firstOrNull()
                }
            }
            // endregion [requestTariffArea]
        }

        // Also true on the first call or when the origin was just cleared, so target zones and the
        // product number start empty.
        if (previousOriginZonesOption?.actualData != originZonesOption.actualData) {
            targetZonesOption?.actualData = null // reset target zones
            productNumberOption?.actualData = null // reset product id
        }

        // region [requestTariffArea #2]
        if (targetZonesOption != null
            && originZonesOption.actualData != null
            && originZonesOption.actualData!!.isNotEmpty()
        ) {
            // request only if there are no target zones yet or the origin zone has changed
            if (targetZonesOption.availableZones.isNullOrEmpty() ||
                originZonesOption.actualData != previousOriginZonesOption?.actualData
            ) {
                // The target request needs a chosen origin; a null efaBackend throws here.
                val efaNetworkProvider = DefaultTicketingEfaNetworkProvider(defaultEfa = efaBackend!!)
                // The start area is the text after the last ";", e.g. "Nord;7" gives "7"; an
                // origin without ";" is sent whole.
                val requestAreaResponse2 = efaNetworkProvider.requestTariffArea(
                    tariff = product.tariff!!,
                    dateTime = dateTimeOption?.actualData ?: DateTime(),
                    ticketID = product.selectedChild?.efaId ?: "",
                    priceLevel = priceLevelOption.actualData!!.value,
                    startTariffArea = originZonesOption.actualData?.split(";")?.lastOrNull()
                )
                // Returning here skips the update of lastValidatedProduct, so the next call
                // compares against the older product.
                if (requestAreaResponse2.second != null) return requestAreaResponse2.second

                // Targets use the last area of the first relation key, and the first target is
                // selected automatically.
                requestAreaResponse2.first?.let { result ->
                    val finalTargetZone = result.map { detail ->
                        val name = detail.relationKeys!!.first().areas!!.last()
                            .name!!
                        val id = detail.relationKeys!!.first().areas!!.last().id!!
                        "$name;$id"
                    }
                    targetZonesOption.availableZones = finalTargetZone
                    targetZonesOption.actualData = targetZonesOption.availableZones!!.firstOrNull()
                }
            }

            // An auto-selected or changed target invalidates the product number.
            if (targetZonesOption.actualData != previousTargetZonesOption?.actualData) {
                productNumberOption?.actualData = null
            }
        }
        // endregion [requestTariffArea #2]

        if (startStopOption != null) {
            // The origin stop can be edited only when an origin is chosen and the target is either
            // chosen or has no option.
            startStopOption.isEnabled = originZonesOption.actualData != null &&
                    (targetZonesOption == null || targetZonesOption.actualData != null)
        }

        // Stored only after all resets, so the next call sees this call's final choices.
        lastValidatedProduct = product
        return null
    }


    /**
     * Resolves the active child, requests its EFA ticket details, writes product number, validity,
     * price and mainTicketDetail into the product, and may then adjust credit. It returns the
     * first error met, or null.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?
    ): TicketingError? {

        // checking if it is possible to get the active child product
        if (!isDirectPurchase || product.childProducts.isNotEmpty()) {
            // This block runs for non-direct purchases, or for direct ones with child products. A
            // direct purchase without children goes straight to the credit check.
            val dateTimeOption = product.getProductOption<DateTimeProductOption>()
            var activeChildProductResult: Pair<ChildProduct?, TicketingError?>? = null

            // The child is looked up for every direct purchase, and for non-direct ones only when
            // no active child is set yet.
            if (isDirectPurchase || product.activeChildProduct == null) {
                logger.debug { "getActiveChildProductFromPriceLevel" }
                activeChildProductResult = getActiveChildProduct(product)
            }

            if (activeChildProductResult != null && activeChildProductResult.second != null) {
                return activeChildProductResult.second
            }

            // A direct purchase must resolve a child; the error has an empty message.
            if (isDirectPurchase && activeChildProductResult?.first == null) {
                return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
            }

            logger.debug { "activechild result=${activeChildProductResult?.first}" }

            // getting the origin and target zones product options
            val originZoneProductOption = product.getProductOption<OriginZoneIdProductOption>()

            val targetZoneProductOption = product.getProductOption<TargetZoneIdProductOption>()

            val priceLevelProductOption = product.getProductOption<PriceLevelProductionOption>()

            val productNumberOption = product.getProductOption<ProductNumberProductOption>()

            /* getting the temporarily active child product,
                * either from the product or from the active child product result
                */
            val tempActiveChild = if (!isDirectPurchase &&
                product.activeChildProduct != null
            ) {
                // A non-direct purchase keeps its existing child unchanged.
                product.activeChildProduct
            } else {
                activeChildProductResult?.first
            }
            logger.debug { "tempactivechild !=null ->${tempActiveChild != null}" }

            /* getting the origin and target zones id, the first time we use the origin zones
            product option, but if this is null we should get the origin zones id from
            the main ticket details*/
            var originZonesId = originZoneProductOption?.actualData?.split(";")?.lastOrNull()
            // The fallback applies only when the option is missing, not when it exists with null
            // data.
            if (originZoneProductOption == null) {
                originZonesId = product.mainTicketDetail?.relationKeys?.firstOrNull()
                    ?.areas?.firstOrNull()?.id
            }
            var targetZonesId = targetZoneProductOption?.actualData?.split(";")?.lastOrNull()
            // Last available target zone Id, only needed when not a direct purchase
            val tempZonesSize = product.mainTicketDetail?.relationKeys?.firstOrNull()
                ?.areas?.size ?: 0
            // Via zone, set only from a three-area relation below.
            var tempNumbersId: String? = null
            // Example: areas [A, B, C] give target C and via B; [A, B] give target B and no via. A
            // direct purchase keeps the option's target.
            if (!isDirectPurchase && tempZonesSize >= 2) {
                targetZonesId = product.mainTicketDetail?.relationKeys?.firstOrNull()
                    ?.areas?.lastOrNull()?.id
                // middle area id when there are three areas
                if (tempZonesSize == 3) tempNumbersId = product.mainTicketDetail?.relationKeys?.firstOrNull()
                    ?.areas?.getOrNull(1)?.id
            }

            // An order time earlier than now is replaced by now in both requests.
            val requestDate = DateTime()
            var orderDate = dateTimeOption?.orderDateTime ?: requestDate

            // Getting the ticket details
            val efaNetworkProvider = DefaultTicketingEfaNetworkProvider(defaultEfa = efaBackend!!)
            // Throws if efaBackend or tempActiveChild is null. A product id is sent only for
            // non-direct purchases.
            var requestTicketDetailsResponse = efaNetworkProvider.requestTicketDetails(
                tariff = product.tariff ?: "",
                ticketId = tempActiveChild!!.efaId,
                dateTime = if (orderDate < requestDate) requestDate else orderDate,
                priceLevel = priceLevelProductOption?.actualData?.value,
                originZone = originZonesId,
                targetZone = targetZonesId,
                productID = if (!isDirectPurchase) productNumberOption?.actualData else null,
                viaZone = tempNumbersId
            )

            if (requestTicketDetailsResponse.second != null) {
                return requestTicketDetailsResponse.second
            }


            // For MULTIUNITS the request is repeated using the zones and product id from the first
            // answer. Origin is re-read from the option, so it is null when the option is missing.
            if (requestTicketDetailsResponse.first?.timeValidity == "MULTIUNITS") {
                targetZonesId = null
                var tempZonesId2: String? = null
                val tempZonesSize2 = requestTicketDetailsResponse.first?.relationKeys
                    ?.firstOrNull()?.areas?.size ?: 0
                // Same target and via rule as above, applied to the returned details.
                if (tempZonesSize2 >= 2) {
                    targetZonesId = requestTicketDetailsResponse.first?.relationKeys
                        ?.firstOrNull()?.areas?.lastOrNull()?.id
                    // middle area id when there are three areas
                    if (tempZonesSize2 == 3) tempZonesId2 =
                        requestTicketDetailsResponse.first?.relationKeys
                            ?.firstOrNull()?.areas?.getOrNull(1)?.id
                }
                originZonesId = originZoneProductOption?.actualData?.split(";")?.lastOrNull()

                requestTicketDetailsResponse = DefaultTicketingEfaNetworkProvider(defaultEfa = efaBackend).requestTicketDetails(
                    tariff = product.tariff ?: "",
                    ticketId = tempActiveChild.efaId,
                    dateTime = if (orderDate < requestDate) requestDate else orderDate,
                    originZone = originZonesId,
                    targetZone = targetZonesId,
                    priceLevel = priceLevelProductOption?.actualData?.value,
                    productID = requestTicketDetailsResponse.first?.properties?.productId,
                    viaZone = tempZonesId2,
                )
                if (requestTicketDetailsResponse.second != null) {
                    return requestTicketDetailsResponse.second
                }
            }

            // Returning here leaves the product unchanged, since nothing was written to it yet.
            val productId = requestTicketDetailsResponse.first?.properties?.productId
            if (productId.isNullOrEmpty()) {
                return TicketingError(
                    code = TicketingErrorCodes.TicketDetailsNotAvailable.code,
                    message = "ProductID not available"
                )
            }

            // Stores the product id from the final response.
            product.getProductOption<ProductNumberProductOption>()
                ?.let { originalProductOption ->
                    requestTicketDetailsResponse.first?.let { details ->
                        originalProductOption.actualData = details.properties?.productId
                    }
                }

            // valid-until date taken from the ticket details
            product.getProductOption<ValidUntilProductOption>()
                ?.let { originalProductOption ->
                    originalProductOption.actualData = requestTicketDetailsResponse.first?.validTo?.let {
                        // A missing validTo sets the valid-until option to null.
                        ISO8601Formatter.parse(it)
                    }
                }

            // A copy is made so the original child keeps its old details. A missing gross price
            // becomes 0.0.
            val newChildProduct = tempActiveChild.copy(
                ticketDetail = requestTicketDetailsResponse.first,
                price = Price(requestTicketDetailsResponse.first?.priceBrutto ?: 0.0),
            )
            // Read back unchanged by getBasicTicketDetails.
            product.mainTicketDetail = requestTicketDetailsResponse.first
            product.activeChildProduct = newChildProduct
        }

        // The credit check is skipped only when totalCredit and totalUnits are both at most 1, a
        // missing value counting as 0. Example: credit 1, units 3 runs it. A null efaBackend
        // throws here.
        if (product.activeChildProduct != null &&
            !(product.totalCredit <= 1 && (product.mainTicketDetail?.properties?.totalUnits ?: 0) <= 1)
        )
            checkAndAdjustAvailableCredit(
                product = product,
                efaBackend = efaBackend!!,
                shopBackend = shopBackend,
                loginParameters = loginParameters,
                shoppingCart = shoppingCart,
            )

        return null
    }

    override suspend fun getBasicTicketDetails(
        efaBackend: EFA,
        product: Product
    ): Pair<TicketDetail?, TicketingError?> {
        // No request is made; the result is null until setUpActiveChildProduct has stored details.
        return Pair(product.mainTicketDetail, null)
    }

    override fun getBasicTicketId(product: Product): String {
        // Returns "" when no active child is set.
        return product.activeChildProduct?.efaId ?: ""
    }
}
