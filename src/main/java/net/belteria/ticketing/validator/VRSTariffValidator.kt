/*
 * Validates and completes ticket products for the "VRS" tariff, and rebuilds such products from
 * submitted data forms. validateProduct and setUpActiveChildProduct change a Product's options in
 * place: the chosen price level selects a child product, and that child's efaId drives EFA
 * requests for relations and ticket details. The results are copied into the zone, product-number
 * and origin-zone options and into activeChildProduct. generateConfigurableAndCustomProductOptions
 * turns a blueprint and its JSON option list into option objects, leaving the tariff-specific ones
 * to a generator. getOriginalProduct and validateProductDataForm match the part of a form's efaId
 * before the first "-" against a product list, and return a copy of that product with options and
 * a single active child filled from the form.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.efa.model.EFA
import net.belteria.ticketing.AuthorizationPermissionProductionOption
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
import net.belteria.ticketing.ProductDescription
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdTicketProductProductOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.shop.MyTicket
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
 * Errors are returned as TicketingError values rather than thrown; a null result means the step
 * passed or had nothing to check.
 */
class VRSTariffValidator : TariffValidator() {

    /**
     * Compared case-insensitively with Product.tariff when products are matched in
     * getOriginalProduct and validateProductDataForm.
     */
    override val tariffKey: String = "VRS"

    /**
     * Works in one of two branches: the zone-ticket branch when a
     * RelationIdTicketProductProductOption is present, otherwise the relation-value branch. Both
     * need the price-level and date-time options; if any required option is missing, nothing is
     * checked and null is returned.
     */
    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): TicketingError? {
        // Only direct purchases are validated; other calls return null without any network
        // request.
        if (!isDirectPurchase) return null

        // Brings selectedChild in line with the current price level before the options are read.
        setSelectedChild(product)

        val priceLevelProductOption =
            product.getProductOption<PriceLevelProductionOption>()
        val zoneIdProductOption =
            product.getProductOption<RelationIdTicketProductProductOption>()
        val relationProductOption =
            product.getProductOption<RelationIdValueProductionOption>()
        val dateTimeProductOption =
            product.getProductOption<DateTimeProductOption>()

        if (priceLevelProductOption != null && zoneIdProductOption != null && dateTimeProductOption != null) {
            val priceLevel = priceLevelProductOption.actualData?.value
            val dateTime = dateTimeProductOption.orderDateTime
            // A missing or blank price level counts as not yet chosen, so validation passes
            // instead of failing.
            if (priceLevel.isNullOrBlank())
                return null

            // The first child whose price levels contain the chosen value wins; for example, with
            // children [A] and [A, B] and choice A, the first child is used.
            val priceLevelChildProduct =
                product.childProducts.firstOrNull { it.priceLevels.map { l -> l.value }.contains(priceLevel) }
                    ?: return TicketingError(
                        TicketingErrorCodes.NotValidCombination.code,
                        "" /* no child product for the price level */
                    )
            val efaId = priceLevelChildProduct.efaId
                ?: return TicketingError(
                    TicketingErrorCodes.NotValidCombination.code,
                    "" /* no efaId defined in the product */
                )


            // The relation list is fetched again only if none has been loaded or it was loaded for
            // a different efaId (compared ignoring case); otherwise the cached list is kept across
            // repeated validateProduct calls.
            if (zoneIdProductOption.availableDataList.isEmpty() ||
                !zoneIdProductOption.selectedEfaId.equals(efaId, ignoreCase = true)
            ) {

                // An EFA backend is required on this path.
                val networkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
                // Sent with the lowercased tariff, the order time (or a new DateTime() when none
                // is set) and the option's own relation parameters.
                val availableTicketsEither = networkProvider.requestTicketProduct(
                    tariff = product.tariff?.lowercase() ?: "",/* tariff*/
                    dateTime = dateTime ?: DateTime() /* orderDate time*/,
                    ticketID = efaId,
                    relationIdParameters = zoneIdProductOption.parameters.orEmpty()
                )
                // The pair carries either data in first or an error in second; an error ends
                // validation before the option is changed.
                availableTicketsEither.second?.let { return it /* return error here*/ }
                availableTicketsEither.first?.let {
                    zoneIdProductOption.availableDataList = it
                    // Storing the efaId together with the list makes the check above skip the
                    // request on the next call for the same child.
                    zoneIdProductOption.selectedEfaId = efaId
                    if (isDirectPurchase) {
                        // A single available relation is selected automatically; with zero or
                        // several, the selection is reset to null so a choice must be made again.
                        zoneIdProductOption.actualData =
                            if (zoneIdProductOption.availableDataList.size == 1) {
                                zoneIdProductOption.availableDataList.firstOrNull()
                            } else null
                    }
                }

                // The productId from the ticket details goes into the product-number option; a
                // missing productId is stored as an empty string.
                val selectedTicketDetailEither = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(
                    tariff = product.tariff ?: "",/* tariff*/
                    dateTime = dateTimeProductOption.orderDateTime ?: DateTime() /* orderDate time*/,
                    ticketId = efaId
                )
                selectedTicketDetailEither.second?.let { return it /* return error here*/ }
                selectedTicketDetailEither.first?.let { ticket ->
                    product.getProductOption<ProductNumberProductOption>()?.let {
                            it.actualData =
                                ticket.properties.productId ?: ""/* product id returned by the ticket details request*/
                        }
                }
            }

            // The origin zone name and id come from the first area of the first relation key of
            // the selected relation; if any level is empty they become null.
            if (zoneIdProductOption.actualData != null) {
                if (isDirectPurchase) {
                    product.getProductOption<OriginZoneNameProductOption>()
                        ?.let { it.actualData = zoneIdProductOption.actualData?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.name }
                    product.getProductOption<OriginZoneIdProductOption>()
                        ?.let { it.actualData = zoneIdProductOption.actualData?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.id }
                }
            }
        }
        else if(priceLevelProductOption != null && relationProductOption != null && dateTimeProductOption != null) {
            // The relation-value branch finds the child the same way, but always requests ticket
            // details (nothing is cached), and it copies the origin zone straight from the
            // selected RelationArea.
            val priceLevel = priceLevelProductOption.actualData?.value
            val dateTime = dateTimeProductOption.orderDateTime
            if (priceLevel.isNullOrBlank())
                return null

            val priceLevelChildProduct =
                product.childProducts.firstOrNull { it.priceLevels.map { l -> l.value }.contains(priceLevel) }
                    ?: return TicketingError(
                        TicketingErrorCodes.NotValidCombination.code,
                        "" /* no child product for the price level */
                    )
            val efaId = priceLevelChildProduct.efaId
                ?: return TicketingError(
                    TicketingErrorCodes.NotValidCombination.code,
                    "" /* no efaId defined in the product */
                )

            val networkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
            val productDetails = networkProvider.requestTicketDetails(
                tariff = product.tariff ?: "",/* tariff*/
                dateTime = dateTime ?: DateTime() /* orderDate time*/,
                ticketId = efaId
            )
            productDetails.second?.let { return it /* return error here*/ }
            product.getProductOption<ProductNumberProductOption>()?.let {
                    productDetails.first?.let { ticket ->
                        it.actualData =
                            ticket.properties.productId ?: ""/* product id returned by the ticket details request*/
                    }
                }
            if (relationProductOption.actualData != null) {
                if (isDirectPurchase) {
                    product.getProductOption<OriginZoneNameProductOption>()
                        ?.let { it.actualData = relationProductOption.actualData?.name }
                    product.getProductOption<OriginZoneIdProductOption>()
                        ?.let { it.actualData = relationProductOption.actualData?.id }
                }
            }
        }

        // Also reached after either branch finishes without an error.
        return null
    }

    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA,
    ): Pair<Product?, TicketingError?> {
        TODO("Not yet implemented")
    }

    /**
     * Picks the child product to buy, fetches its price details and stores an updated copy as
     * activeChildProduct, then checks the available credit. Direct purchases of products without
     * children skip straight to the credit check.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?
    ): TicketingError? {
        logger.debug { "VRSTariffValidator setUpActiveChildProduct()" }
        // a direct purchase without child products only checks the available credit
        if (!(isDirectPurchase && product.childProducts.isEmpty())) {
            val zoneIdProductOption =
                product.getProductOption<RelationIdTicketProductProductOption>()
            val directRelationIDProductOption =
                product.getProductOption<RelationIdValueProductionOption>()
            val dateTimeProductOption =
                product.getProductOption<DateTimeProductOption>()
            // Null when there is no date-time option; the request below then falls back to a new
            // DateTime().
            val dateTime = dateTimeProductOption?.orderDateTime

            val productCandidates: MutableList<ChildProduct> = mutableListOf()

            if (isDirectPurchase && zoneIdProductOption != null) {

                // Candidates are children whose efaId contains the selected relation's id as a
                // substring; for example, id "12" matches an efaId such as "12-3". A relation must
                // already be selected here.
                productCandidates.addAll(product.childProducts.filter { it.efaId!!.contains(zoneIdProductOption.actualData?.id!!) })
                // Zero matches and several matches are both rejected, so exactly one candidate
                // remains.
                if (isDirectPurchase && (productCandidates.size > 1 || productCandidates.isEmpty()))
                    return TicketingError(
                        TicketingErrorCodes.NotValidCombination.code,
                        "" /* no unique child product for the relation id */
                    )

            } else if (isDirectPurchase) {

                // Without a zone option, the candidates are the children sharing selectedChild's
                // efaId; if no child is selected, the list stays empty.
                product.selectedChild?.let {
                    productCandidates.addAll(product.childProducts.filter { product ->
                        product.efaId == it.efaId
                    })
                }
            }

            // A direct purchase takes the first candidate, so the list must not be empty here;
            // other purchases reuse the activeChildProduct that was set earlier, which must exist.
            val selectedProductCandidate =
                if (isDirectPurchase) productCandidates.first() else product.activeChildProduct!!
            // Precedence: the zone option's first area id wins, then the relation-value option's
            // selected id, otherwise null.
            val ticketReferenceId =
                when {
                    zoneIdProductOption != null -> zoneIdProductOption.actualData?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.id
                    directRelationIDProductOption == null -> null
                    else -> directRelationIDProductOption.actualData?.id
                }

            val networkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
            val selectedProductPriceDetailsEither = networkProvider.requestTicketDetails(
                tariff = product.tariff ?: "",
                ticketId = selectedProductCandidate.efaId,
                dateTime = dateTime ?: DateTime(),
                relationId = ticketReferenceId
            )

            // On failure, mainTicketDetail and activeChildProduct keep their previous values.
            selectedProductPriceDetailsEither.second?.let {
                return it /* return error for failure of ticket details request*/
            }

            product.getProductOption<ProductNumberProductOption>()?.let {
                // A fixed product number, such as one set from a data form in
                // validateProductDataForm, is kept; otherwise it is overwritten with the detail's
                // productId, or an empty string when there is none.
                if (!it.isFixed)
                    it.actualData = selectedProductPriceDetailsEither.first?.properties?.productId
                        ?: ""/* copy the product id from the ticketDetail result */
            }

            // A direct purchase records the relation reference id as the area number; otherwise
            // the candidate's own areaNumber is kept. Null becomes an empty string below.
            val zoneId = if (isDirectPurchase)
                ticketReferenceId else selectedProductCandidate.areaNumber

            // The price is the detail's priceBrutto, or 0.0 when no details came back; the copy is
            // what becomes the active child.
            val updatedSelectedChild =
                selectedProductCandidate.copy(
                    price = Price(selectedProductPriceDetailsEither.first?.priceBrutto ?: 0.0),
                    ticketDetail = selectedProductPriceDetailsEither.first,
                    areaNumber = zoneId.orEmpty()
                )

            product.mainTicketDetail = selectedProductPriceDetailsEither.first
            product.activeChildProduct = updatedSelectedChild
        }

        // The credit adjustment runs only when an active child exists and totalCredit is above 1,
        // and it needs an EFA backend.
        if (product.activeChildProduct != null && product.totalCredit > 1) {
            checkAndAdjustAvailableCredit(
                product = product,
                efaBackend = efaBackend!!,
                shopBackend = shopBackend,
                loginParameters = loginParameters,
                shoppingCart = shoppingCart
            )
        }
        return null
    }

    /**
     * When a price-level option exists and the current selectedChild already contains that level,
     * the return exits the whole method, so the single-child rule and the log line below are
     * skipped. Otherwise it selects the first child matching the level, or null if none matches.
     */
    override fun setSelectedChild(product: Product) {
        (product.getProductOption<PriceLevelProductionOption>()?.let { priceLevelProductOption ->
                val priceLevel = priceLevelProductOption.actualData?.value
                // the selected child already matches the price level, nothing left to do
                if (product.selectedChild != null && product.selectedChild!!.priceLevels.map { l -> l.value }.contains(
                        priceLevel
                    )
                )
                    return
                product.selectedChild =
                    product.childProducts.firstOrNull { it.priceLevels.map { l -> l.value }.contains(priceLevelProductOption.actualData?.value) }
            })
        logger.debug { "VRSTariffValidator setSelectedChild()" }
        // With exactly one child, that child is selected whatever the price-level lookup produced,
        // including null.
        if (product.childProducts.size == 1) {
            product.selectedChild = product.childProducts.firstOrNull()
        }
    }

    /**
     * Options are returned in order: price level, passenger count, then the custom options. Each
     * of the first two appears only if its key is in the JSON option list.
     */
    override fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        isExternal: Boolean,
    ): List<ProductOption> {
        val generatedProductOptions: MutableList<ProductOption> = mutableListOf()

        // True when at least one blueprint child has a non-empty priceLevels list; that list may
        // be null on the blueprint.
        val priceLevelFound = blueprintObject.childProducts.isNotEmpty() && blueprintObject.childProducts.map {
                it.priceLevels
            }.any { it?.isNotEmpty() == true }

        if (blueprintListObject.containsKey("PriceLevel") && priceLevelFound) {
            // One PriceLevel for each distinct pair of a child's last price level and its
            // translated short description. Two children with the same pair give one entry; the
            // same level with different descriptions gives two.
            val priceLevels = blueprintObject.childProducts.map { it.priceLevels?.lastOrNull() to TicketManager.parseTranslatedText(it.shortDescription) }.distinct().map {
                PriceLevel(value = it.first!!, displayValue = it.second)
            }
            generatedProductOptions.add(
                PriceLevelProductionOption(
                    availablePriceLevels = priceLevels
                )
            )
        }

        if (blueprintListObject.containsKey("Persons")) {
            val availablePassengerCounts =
                blueprintObject.childProducts.mapNotNull { it.persons?.first() }
            // Duplicates removed and ascending, e.g. [2, 1, 2] becomes [1, 2].
            val passengerCounts = availablePassengerCounts.distinct().sorted()

            generatedProductOptions.add(
                PassengerCountProductOption(
                    availableNumberOfPassengers = passengerCounts
                )
            )
        }

        generatedProductOptions.addAll(
            generateCustomProductOptions(
                blueprintObject,
                blueprintListObject,
                isExternal
            )
        )

        return generatedProductOptions
    }

    /**
     * The generator is chosen by the parent blueprint's tariff, which may be null. Options are
     * added in a fixed order (origin stop, date time, relation id, origin zone id, origin zone
     * name, product number, ticket holder), each only when the generator returns one.
     */
    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean,
    ): List<ProductOption> {
        val generatedCustomProductOptions: MutableList<ProductOption> = mutableListOf()

        val generator = ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)

        // The option is left out when its JSON entry is an object whose "Hidden", or else
        // "hidden", value is true. A missing key or a non-object entry counts as visible, and a
        // non-boolean value makes the lookup throw.
        generator.generateOriginStopOption(blueprintListObject)?.also { option ->
            val optionIsHidden = blueprintListObject["OriginStop"]?.let { jsonElement ->
                (jsonElement as? JsonObject)?.run {
                    (get("Hidden") ?: get("hidden"))?.jsonPrimitive?.boolean ?: false
                }
            } ?: false
            if (optionIsHidden == false) {
                generatedCustomProductOptions.add(option)
            }
        }

        generator.generateDateTimeOption(
            optionsJson = blueprintListObject,
            isExternal = isExternal
        )?.let { option ->
            generatedCustomProductOptions.add(option)
        }

        generator.generateRelationIdOption(blueprintListObject)?.let { option ->
            generatedCustomProductOptions.add(option)
        }

        // Same visibility rule, read from the "OriginZoneId" entry.
        generator.generateOriginZoneIdOption(blueprintListObject)?.also { option ->
            val optionIsHidden = blueprintListObject["OriginZoneId"]?.let { jsonElement ->
                (jsonElement as? JsonObject)?.run {
                    (get("Hidden") ?: get("hidden"))?.jsonPrimitive?.boolean ?: false
                }
            } ?: false
            if (optionIsHidden == false) {
                generatedCustomProductOptions.add(option)
            }
        }

        // Same visibility rule, read from the "OriginZoneName" entry.
        generator.generateOriginZoneNameOption(blueprintListObject)?.also { option ->
            val optionIsHidden = blueprintListObject["OriginZoneName"]?.let { jsonElement ->
                (jsonElement as? JsonObject)?.run {
                    (get("Hidden") ?: get("hidden"))?.jsonPrimitive?.boolean ?: false
                }
            } ?: false
            if (optionIsHidden == false) {
                generatedCustomProductOptions.add(option)
            }
        }

        generator.generateProductNumberOption(blueprintListObject)?.let { option ->
            generatedCustomProductOptions.add(option)
        }

        generator.generateTicketHolderOption(blueprintListObject)?.let { option ->
            generatedCustomProductOptions.add(option)
        }

        return generatedCustomProductOptions
    }

    /**
     * Returns null for an empty efaId. Otherwise it returns the first product with tariff "VRS"
     * whose efaId equals the part before the first "-"; for example, "123-4" matches a product
     * with efaId "123", and an id without "-" is compared whole.
     */
    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {

        val efaId = productDataForm.efaId
        val efaIdComponentList = efaId.split("-")
        return if (efaId.isEmpty()) {
            null
        } else {
            productList.firstOrNull { product ->
                product.efaId == efaIdComponentList.first() && product.tariff.equals(
                    tariffKey,
                    ignoreCase = true
                )
            }
        }
    }

    /**
     * Runs its checks in order: efaId format, matching product, area restriction, required child
     * data, then each option. The first failure returns (null, error); success returns (product,
     * null).
     */
    override suspend fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        productDescriptions: Map<String, ProductDescription>,
        efa: EFA
    ): Pair<Product?, TicketingError?> {

        val efaIdComponentList = productDataForm.efaId.split("-")
        // At least two "-"-separated parts are required; "123" is rejected and "123-4" accepted.
        if (efaIdComponentList.size < 2)
            return TicketingError.productDataFormError(
                ProductDataFormErrorCodes.NotValidEfaId.code,
                "Efa id is not valid"
            )
                .let { Pair(first = null, second = it) }/* error efa id is invalid*/

        val originalProduct =
            originalTripResultsProductList.firstOrNull { it.efaId == efaIdComponentList.first() && it.tariff.equals(tariffKey, ignoreCase = true) }
                ?: return TicketingError.productDataFormError(
                    ProductDataFormErrorCodes.NoMatchingProduct.code,
                    "There isn't a matching product"
                )
                    .let { Pair(first = null, second = it) } /* error no matching product */

        // Checked only when the product defines a restriction; the comparison ignores case, and a
        // null restriction on the form does not match.
        originalProduct.areaRestriction?.let {
            if (!it.equals(productDataForm.areaRestriction, ignoreCase = true)) {
                return TicketingError.productDataFormError(
                    ProductDataFormErrorCodes.AreaRestrictionNotMet.code,
                    "The area restriction of the data form does not match the product's restriction"
                )
                    .let { error -> Pair(first = null, second = error) } /* error area restriction*/
            }
        }

        val productOptions: MutableList<ProductOption> = mutableListOf()
        val originalProductOptions = originalProduct.allProductOptions()

        // The child-product data in the form is checked before any option is processed.
        hasRequiredChildProductData(
            productDataForm = productDataForm,
            usableProductOptions = originalProductOptions
        )?.let { error ->
            return Pair(first = null, second = error)
        }

        originalProductOptions.forEach { productOption ->
            val isValidProductOptionResponse = hasRequiredProductOptionData(
                prOption = productOption,
                productDataForm = productDataForm
            )
            // An option failing its check ends the call with that option's error; options already
            // copied are discarded.
            if (!isValidProductOptionResponse.first) {
                return Pair(first = null, second = isValidProductOptionResponse.second)
            }
            // Each listed option type is copied with values from the form. Types handled by the
            // empty else are left out, because only this list becomes customRequiredOptions.
            when (productOption) {
                is PriceLevelProductionOption -> {
                    val priceLevel = PriceLevel(
                        value = productDataForm.priceLevel
                    )
                    // The form's price level is fixed as the only available level, so it cannot be
                    // changed later.
                    productOptions.add(
                        productOption.copy(
                            isFixed = true,
                            actualData = priceLevel,
                            initialData = priceLevel,
                            availablePriceLevels = listOf(PriceLevel(value = productDataForm.priceLevel))
                        )
                    )
                }

                is ProductNumberProductOption -> {
                    // An empty product number keeps the option as the product defines it, so a
                    // later step may still fill it if it is not fixed.
                    if (productDataForm.productNumber.isNotEmpty())
                        productOptions.add(
                            productOption.copy(
                                isFixed = true,
                                actualData = productDataForm.productNumber,
                                initialData = productDataForm.productNumber
                            )
                        )
                    else
                        productOptions.add(productOption)
                }

                is RelationIdValueProductionOption -> {
                    // Uses the form's first relation key; missing keys give an empty id and name.
                    val relationArea = RelationArea(
                        id = productDataForm.relationKeys?.firstOrNull()?.id ?: "",
                        name = productDataForm.relationKeys?.firstOrNull()?.name ?: ""
                    )
                    productOptions.add(
                        productOption.copy(
                            isFixed = true,
                            actualData = relationArea,
                            initialData = relationArea,
                            availableDataList = listOf(relationArea)
                        )
                    )
                }

                is DateTimeProductOption -> {
                    // validFrom is parsed as ISO 8601, and the actual, earliest and latest dates
                    // all get that instant, which pins the choice to it. The option stays enabled
                    // rather than fixed.
                    val orderDateTime = ISO8601Formatter.parse(productDataForm.validFrom)

                    productOptions.add(
                        productOption.copy(
                            isEnabled = true,
                            actualData = orderDateTime,
                            latestDate = orderDateTime,
                            earliestDate = orderDateTime,
                            type = productOption.type
                        )
                    )
                }

                is EndStopProductOption -> {
                    // The stops are enabled and pre-filled but, unlike the zone options, not
                    // marked fixed.
                    productOptions.add(
                        productOption.copy(
                            isEnabled = true,
                            actualData = productDataForm.destinationStop,
                            initialData = productDataForm.destinationStop
                        )
                    )
                }

                is StartStopProductOption -> {
                    productOptions.add(
                        productOption.copy(
                            isEnabled = true,
                            actualData = productDataForm.originStop,
                            initialData = productDataForm.originStop
                        )
                    )
                }

                is OriginZoneIdProductOption -> {
                    // The zone id and zone name options both take the form's first zone, so both
                    // hold the same value.
                    productOptions.add(
                        productOption.copy(
                            isFixed = true,
                            actualData = productDataForm.zones?.firstOrNull(),
                            initialData = productDataForm.zones?.firstOrNull()
                        )
                    )
                }

                is OriginZoneNameProductOption -> {
                    productOptions.add(
                        productOption.copy(
                            isFixed = true,
                            actualData = productDataForm.zones?.firstOrNull(),
                            initialData = productDataForm.zones?.firstOrNull()
                        )
                    )
                }

                is PassengerInfoProductOption -> {
                    productOptions.add(
                        productOption.copy()
                    )
                }

                is AuthorizationPermissionProductionOption -> {
                    productOptions.add(
                        productOption.copy()
                    )
                }

                else -> {}
            }
        }

        // The copy has only the required options built above: the other option lists and
        // childProducts are emptied, and the active child comes from the form. Its name falls back
        // to the product's name when ticketName is null or empty.
        return Pair(
            first = originalProduct.copy(
                customRequiredOptions = productOptions,
                configurableOptions = listOf(),
                customOptionalOptions = listOf(),
                childProducts = listOf(),
                activeChildProduct = ChildProduct(
                    efaId = productDataForm.efaId,
                    name = productDataForm.ticketName.takeIf { it.isNullOrEmpty().not() } ?: originalProduct.name,
                    description = originalProduct.description,
                    shortDescription = originalProduct.shortDescription,
                    priceLevels = listOf(PriceLevel(productDataForm.priceLevel)),
                    passengerCount = productDataForm.passengerCount,
                    areaNumber = productDataForm.areaNumber,
                    price = Price(productDataForm.price),
                    useQuota = productDataForm.useQuota
                )
            ), second = null
        )
    }
}
