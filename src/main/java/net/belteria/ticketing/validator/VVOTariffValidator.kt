/*
 * Implements the tariff rules for products whose tariff key is "vvo". It covers building their
 * custom product options, rebuilding a product from a submitted data form or from a bought ticket,
 * and resolving the concrete ticket through the EFA network provider. The usual path is that a
 * product is first matched by its EFA id, then its options are filled or reset, then zones and
 * ticket details are fetched. The resulting ticket detail, price and product id are written back
 * onto the product. validateProduct keeps the last product it handled in an instance field and
 * compares the current options against it, so one validator instance carries state from one call
 * to the next.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonObject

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

class VVOTariffValidator : TariffValidator() {

    /**
     * Products are matched against this key case-insensitively in getOriginalProduct and
     * repurchaseProductFromMyTicket.
     */
    override val tariffKey = "vvo"

    /**
     * Set at each return of validateProduct after the direct-purchase check, and read by the next
     * call. Its price level, origin zone and target zone show which selections changed and so
     * which dependent values must be cleared or fetched again.
     */
    private var lastValidatedProduct: Product? = null

    /**
     * Picks a generator by the parent blueprint's tariff, which is null when there is no parent.
     * It then collects the options in a fixed order: price level, origin zone, target zone, origin
     * stop, date/time, valid-until, product number, ticket holder. Each option is added only when
     * its generator returns non-null, so the list can be shorter or empty.
     */
    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ) = ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)
        .run {
            val productOptions = mutableListOf<ProductOption>()

            // The price level generator also gets the parent's child products, which are null
            // without a parent.
            generatePriceLevelOption(
                blueprintListObject,
                parentBlueprint?.childProducts
            )?.let {
                productOptions.add(it)
            }

            // The zone and stop generators get false here, while the date/time generator below
            // gets the caller's isExternal flag.
            generateOriginZoneIdOption(blueprintListObject, false)?.let {
                productOptions.add(it)
            }

            generateTargetZoneIdOption(blueprintListObject, false)?.let {
                productOptions.add(it)
            }

            generateOriginStopOption(blueprintListObject, false)?.let {
                productOptions.add(it)
            }

            generateDateTimeOption(blueprintListObject, isExternal)?.let {
                productOptions.add(it)
            }

            generateValidUntilOption(blueprintListObject)?.let {
                productOptions.add(it)
            }

            generateProductNumberOption(blueprintListObject)?.let {
                productOptions.add(it)
            }

            generateTicketHolderOption(blueprintListObject)?.let {
                productOptions.add(it)
            }

            productOptions
        }

    /**
     * Uses only the part of the form's EFA id before the first underscore. For example, "123_4"
     * gives the key "123". A product whose child has exactly that EFA id wins first. Otherwise the
     * match is a product of this tariff whose own EFA id equals the key or is a prefix of it.
     * isDirectPurchase is not consulted.
     */
    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        val efaKey = productDataForm.efaId.split("_")[0]
        // An empty id, or one starting with "_", yields an empty key, and nothing is matched.
        if (efaKey.isEmpty()) {
            return null
        }
        return productList.find {
            it.childProducts.any { childProduct ->
                childProduct.efaId == efaKey
            }
        } ?: productList.find {
            (it.efaId == efaKey || efaKey.startsWith(it.efaId)) && it.tariff.equals(
                this.tariffKey,
                ignoreCase = true
            )
        }
    }

    /**
     * Turns a submitted data form into a ready product. It checks the EFA id, the matching
     * product, the area restriction and the use quota, and returns the first failure as the error
     * half of the pair. It then copies each usable option with the form's values and builds a
     * single active child from the form. On success the error is null.
     */
    override suspend fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        productDescriptions: Map<String, ProductDescription>,
        efa: EFA
    ): Pair<Product?, TicketingError?> {
        if (productDataForm.efaId.isEmpty()) {
            return Pair(
                null,
                TicketingError.productDataFormError(
                    code = ProductDataFormErrorCodes.NotValidEfaId.code,
                    message = "Efa id is not valid"
                )
            )
        }

        val originalProduct =
            getOriginalProduct(productDataForm, originalTripResultsProductList, false)
                ?: return Pair(
                null,
                TicketingError.productDataFormError(
                    code = ProductDataFormErrorCodes.NoMatchingProduct.code,
                    message = "There isn't a matching product"
                )
            )


        // The restriction is checked only when the product defines one. The comparison ignores
        // case, and a null restriction on the form fails it.
        originalProduct.areaRestriction?.let {
            if (!it.equals(productDataForm.areaRestriction, ignoreCase = true)) {
                return Pair(
                    null,
                    TicketingError.productDataFormError(
                        code = ProductDataFormErrorCodes.AreaRestrictionNotMet.code,
                        message = "The area restriction of the data form does not match the product's restriction"
                    )
                )
            }
        }

        val newProductOptions = mutableListOf<ProductOption>()
        val usableProductOptions: List<ProductOption> = originalProduct.allProductOptions()
        // Here this only rejects a use quota below 1. It runs before any option is examined.
        hasRequiredChildProductData(productDataForm, usableProductOptions)?.let {
            return Pair(
                null, it
            )
        }
        // The first option whose data check fails ends the method with that check's error. Option
        // types not handled in the when below, such as the target zone option, are not carried
        // into the result.
        for (usableProductOption: ProductOption in usableProductOptions) {
            val hasRequiredProductOptionData: Pair<Boolean, TicketingError?> =
                hasRequiredProductOptionData(usableProductOption, productDataForm)
            if (!hasRequiredProductOptionData.first) {
                return Pair(null, hasRequiredProductOptionData.second)
            } else {
                when (usableProductOption) {
                    is DateTimeProductOption -> {
                        // A FIXED_NOW option is copied unchanged. Any other type takes the form's
                        // validFrom as its initial, actual and earliest date.
                        if (usableProductOption.type == DateTimeProductOption.Type.FIXED_NOW) {
                            newProductOptions.add(
                                usableProductOption.copy()
                            )
                        } else {
                            val dateTime = ISO8601Formatter.parse(productDataForm.validFrom)
                            newProductOptions.add(
                                usableProductOption.copy(
                                    type = usableProductOption.type,
                                    isEnabled = true,
                                    initialData = dateTime,
                                    actualData = dateTime,
                                    earliestDate = dateTime,
                                )
                            )
                        }
                    }

                    is ValidUntilProductOption -> {
                        newProductOptions.add(
                            usableProductOption.copy()
                        )
                    }

                    is PriceLevelProductionOption -> {
                        // The option is fixed to exactly one level, taken from the form, with the
                        // display text derived from the form's EFA id and level.
                        val priceLevelText = customizePriceLevelText(productDataForm)
                        val priceLevel = PriceLevel(
                            value = productDataForm.priceLevel,
                            displayValue = priceLevelText
                        )
                        newProductOptions.add(
                            usableProductOption.copy(
                                isFixed = true,
                                availablePriceLevels = listOf(
                                    PriceLevel(
                                        value = productDataForm.priceLevel,
                                        displayValue = priceLevelText
                                    )
                                ),
                                actualData = priceLevel,
                                initialData = priceLevel
                            )
                        )
                    }

                    is StartStopProductOption -> {

                        // The available stops become just the form's origin stop, or an empty list
                        // when that stop is null.
                        newProductOptions.add(
                            usableProductOption.copy(
                                isEnabled = true,
                                actualData = productDataForm.originStop,
                                availableStops = listOfNotNull(productDataForm.originStop),
                            )
                        )
                    }

                    is EndStopProductOption -> {

                        newProductOptions.add(
                            usableProductOption.copy(
                                isEnabled = true,
                                actualData = productDataForm.destinationStop,
                                initialData = productDataForm.destinationStop,
                            )
                        )
                    }

                    is OriginZoneIdProductOption -> {
                        // The value has the form "name;id", taken from the first area of the first
                        // relation key. For example, name "North" and id "7" give "North;7". A
                        // null or empty name gives just "7", and a missing area gives "".
                        val zoneName =
                            productDataForm.relationKeys.firstOrNull()?.areas?.firstOrNull()?.name.let {
                                if (it.isNullOrEmpty()) "" else it + ";"
                            }
                        val zoneId =
                            productDataForm.relationKeys.firstOrNull()?.areas?.firstOrNull()?.id
                                ?: ""
                        newProductOptions.add(
                            usableProductOption.copy(
                                isFixed = true,
                                actualData = zoneName + zoneId,
                                initialData = zoneName + zoneId,
                            )
                        )
                    }

                    is ProductNumberProductOption -> {
                        newProductOptions.add(
                            usableProductOption.copy(
                                isFixed = true,
                                actualData = productDataForm.productNumber,
                                initialData = productDataForm.productNumber,
                            )
                        )
                    }

                    is AuthorizationPermissionProductionOption -> {
                        newProductOptions.add(
                            usableProductOption.copy()
                        )
                    }

                    is PassengerInfoProductOption -> {
                        newProductOptions.add(
                            usableProductOption.copy()
                        )
                    }
                    else -> {}
                }
            }
        }
        // A form ticket name is overridden by the child's name only when the product has exactly
        // one child. An empty result falls back to the product's own name below.
        var childProduct: ChildProduct? = null
        if (originalProduct.childProducts.size == 1)
            childProduct = originalProduct.childProducts.first()
        var ticketName = productDataForm.ticketName
        if (childProduct != null)
            ticketName = childProduct.name

        val tempDetail = TicketDetail(relationKeys = productDataForm.relationKeys)
        // This is the same key that getOriginalProduct matched on, and it becomes the new child's
        // EFA id.
        val childEfaId = productDataForm.efaId.split("_")[0]
        val productDescription: ProductDescription = getDescription(
            productDataForm,
            productDescriptions,
            childEfaId,
            originalProduct,
        )

        val newChildProduct = ChildProduct(
            efaId = childEfaId,
            areaNumber = productDataForm.areaNumber,
            name = if (ticketName.isNullOrEmpty()) originalProduct.name else ticketName,
            description = productDescription.description,
            shortDescription = productDescription.shortDescription,
            useQuota = productDataForm.useQuota,
            passengerCount = productDataForm.passengerCount,
            priceLevels = listOf(PriceLevel(productDataForm.priceLevel)),
            price = Price(price = productDataForm.price),
            ticketDetail = tempDetail
        )
        // Children, configurable options and optional options are cleared. The form-derived child
        // and ticket detail then stand in as the only active selection.
        return Pair<Product, TicketingError?>(
            originalProduct.copy(
                customRequiredOptions = newProductOptions,
                childProducts = emptyList(),
                configurableOptions = emptyList(),
                customOptionalOptions = emptyList(),
                mainTicketDetail = tempDetail,
                activeChildProduct = newChildProduct
            ),
            null
        )
    }

    /**
     * Maps the form's price level and EFA id to a display label. Level "12" is resolved in order:
     * a border-area form (isGrenzraum) first, then the listed EFA id prefixes, then whether the id
     * starts with "103". For example, level "12" with id "20212_x" and a single area gives "1
     * Tarifzone". Any level not listed gives an empty string.
     */
    private fun customizePriceLevelText(productDataForm: ProductDataForm): String {
        val efaId = productDataForm.efaId
        val priceLevel = productDataForm.priceLevel
        return when (priceLevel) {
            "12" -> when {
                isGrenzraum(productDataForm) -> "Grenzraum"
                listOf(
                    "102",
                    "15012",
                    "15212",
                    "20212",
                    "20312",
                    "20512",
                    "25512",
                    "20412"
                ).any { efaId.startsWith(it) } -> "1 Tarifzone"

                !efaId.startsWith("103") -> "1 Tarifzone (außer Tarifzone Dresden)"
                else -> "Tarifzone Dresden"
            }

            "14" -> "Tarifzone Dresden"
            "16" -> "2 Tarifzonen"
            "18" -> if (listOf(
                    "30018",
                    "30218",
                    "30518",
                    "35018",
                    "35218"
                ).contains(efaId)
            ) "1 Tarifzone und umliegende" else "3 Tarifzonen"

            "20" -> "VVO-Verbundraum"
            else -> ""
        }
    }

    /**
     * Rebuilds a product from a ticket bought earlier. The product's EFA id must equal the ticket
     * class exactly and its tariff must match this key. Only date/time, price level, origin stop,
     * product number and passenger info options are kept, with the price level and origin stop
     * taken from the ticket.
     */
    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, TicketingError?> {
        val originalProduct =
            originalProductList.find { it.efaId == myTicket.ticketClass && it.tariff.equals(this.tariffKey,
                ignoreCase = true) }
                ?: return Pair(
                null,
                TicketingError.productDataFormError(
                    code = ProductDataFormErrorCodes.NoMatchingProduct.code,
                    message = "There isn't a matching product"
                )
            )


        val usedProductOptionList = mutableListOf<ProductOption>()
        for (usableProductOption: ProductOption in originalProduct.allProductOptions()) {
            when (usableProductOption) {
                is DateTimeProductOption -> {

                    usedProductOptionList.add(
                        usableProductOption.copy()
                    )

                }

                is PriceLevelProductionOption -> {
                    usedProductOptionList.add(
                        usableProductOption.copy(
                            availablePriceLevels = listOf(
                                PriceLevel(
                                    value = myTicket.priceLevel
                                )
                            ),
                            actualData = PriceLevel(
                                value = myTicket.priceLevel
                            )
                        )
                    )
                }

                is StartStopProductOption -> {
                    val oldProusableProductOption: StartStopProductOption =
                        usableProductOption

                    // Only a PurchasedMyTicket carries an origin. Any other ticket type gets a
                    // stop with an empty id and name.
                    usedProductOptionList.add(
                        oldProusableProductOption.copy(
                            actualData = TicketStop(
                                id = (myTicket as? PurchasedMyTicket)?.origin ?: "",
                                name = (myTicket as? PurchasedMyTicket)?.originName ?: ""
                            ),
                        )
                    )
                }

                is ProductNumberProductOption -> {
                    usedProductOptionList.add(
                        usableProductOption.copy()
                    )
                }

                is PassengerInfoProductOption -> {
                    usedProductOptionList.add(
                        usableProductOption.copy()
                    )
                }
                else -> {}
            }
        }
        // This can leave the product with no children when none offers the ticket's price level.
        val childProducts = filterChildProductsBasedOnPriceLevel(
            myTicket.priceLevel,
            originalProduct
        )
        return Pair<Product?, TicketingError?>(
            originalProduct.copy(
                customRequiredOptions = usedProductOptionList,
                configurableOptions = emptyList(),
                customOptionalOptions = emptyList(),
                childProducts = childProducts
            ),
            null
        )
    }

    /**
     * Keeps the children whose price level values include the given level. Their order is
     * preserved, and a level none of them offers gives an empty list.
     */
    private fun filterChildProductsBasedOnPriceLevel(
        myTicketPriceLevel: String,
        originalProduct: Product
    ) = originalProduct.childProducts.filter { childProduct -> return@filter childProduct.priceLevels.map { l -> l.value }.contains(myTicketPriceLevel) }

    /**
     * The only rule here is a use quota of at least 1. For example, 0 or a negative value returns
     * UseQuotaIsLessThanOne. The option list is not consulted.
     */
    override fun hasRequiredChildProductData(
        productDataForm: ProductDataForm,
        usableProductOptions: List<ProductOption>
    ): TicketingError? {
        if (productDataForm.useQuota < 1) {
            return TicketingError.productDataFormError(
                code = ProductDataFormErrorCodes.UseQuotaIsLessThanOne.code,
                message = "Use quota cannot be less than 1"
            )
        }
        return null
    }

    /**
     * Runs on each change during a direct purchase and keeps the zone options consistent. A
     * changed price level clears the ticket holder and refetches origin zones. A changed origin
     * zone clears the target zone and refetches target zones. A changed target zone clears the
     * ticket holder. The origin stop is enabled only when the zones it depends on are set. Each
     * network failure on the target-zone request is returned as the error.
     */
    @Suppress("CyclomaticComplexMethod")
    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): TicketingError? {

        // Other purchases are not validated here and also leave lastValidatedProduct untouched.
        if (!isDirectPurchase) {
            return null
        }

        setSelectedChild(product)

        val ticketHolderOption: ProductNumberProductOption? =
            product.getProductOption<ProductNumberProductOption>()
        val priceLevelOption: PriceLevelProductionOption? =
            product.getProductOption<PriceLevelProductionOption>()
        val lastPriceLevelOption: PriceLevelProductionOption? =
            lastValidatedProduct?.getProductOption<PriceLevelProductionOption>()


        val queryOriginStopOption: StartStopProductOption? =
            product.getProductOption<StartStopProductOption>()
        val originZoneIdOption: OriginZoneIdProductOption? =
            product.getProductOption<OriginZoneIdProductOption>()
        val lastOriginZoneIdOption: OriginZoneIdProductOption? =
            lastValidatedProduct?.getProductOption<OriginZoneIdProductOption>()

        val targetZoneIdOption: TargetZoneIdProductOption? =
            product.getProductOption<TargetZoneIdProductOption>()
        val lastTargetZoneIdOption: TargetZoneIdProductOption? =
            lastValidatedProduct?.getProductOption<TargetZoneIdProductOption>()


        val departureDateTimeOption: DateTimeProductOption? =
            product.getProductOption<DateTimeProductOption>()

        // A price level that differs from the last validated one makes the previously resolved
        // ticket holder value stale.
        if (priceLevelOption?.actualData != lastPriceLevelOption?.actualData && ticketHolderOption != null) {
            ticketHolderOption.actualData = null
        }
        // Without a chosen price level or an origin zone option, there is nothing to fetch. The
        // product is still remembered so the next call compares against it.
        if (priceLevelOption?.actualData == null || originZoneIdOption == null) {
            lastValidatedProduct = product
            return null
        }
        val actualPriceLevel: PriceLevel = priceLevelOption.actualData!!
        var shouldFetchZones = true
        // Origin zones are reused only when some are already listed and the price level is
        // unchanged. Otherwise every value that depends on the origin zone is cleared before the
        // request.
        if (!originZoneIdOption.availableZones.isNullOrEmpty() && priceLevelOption.actualData == lastPriceLevelOption?.actualData) {
            shouldFetchZones = false
        }
        if (shouldFetchZones) {
            queryOriginStopOption?.actualData = null

            targetZoneIdOption?.actualData = null
            targetZoneIdOption?.availableZones = null

            ticketHolderOption?.actualData = null

            // This needs a non-null efaBackend and product tariff, and throws otherwise. A missing
            // selected child sends an empty ticket id.
            val zoneResult: Pair<List<TicketDetail>?, TicketingError?> =
                DefaultTicketingEfaNetworkProvider(
                    efaBackend!!
                ).requestTariffArea(
                    tariff = product.tariff!!,
                    dateTime = departureDateTimeOption?.actualData ?: DateTime(),
                    ticketID = product.selectedChild?.efaId ?: "",
                    priceLevel = actualPriceLevel.value
                )
            zoneResult.first?.let { ticketDetails: List<TicketDetail> ->
                var filteredTicketDetailList = ticketDetails
                // Applies only to level "12" when level "14" is also offered. It drops every
                // detail whose first area id is "10". Each detail must have a relation key with at
                // least one area, or this throws.
                if (actualPriceLevel.value == "12" && priceLevelOption.availablePriceLevels.any { priceLevel -> priceLevel.value == "14" }) {
                    filteredTicketDetailList =
                        ticketDetails.filter { ticketDetail ->
                            ticketDetail.relationKeys!!.first().areas!!.first().id != "10"
                        }
                }
                // Each zone entry is "name;id" from the first area, so the id can be read back as
                // the text after the last ";".
                originZoneIdOption.availableZones = filteredTicketDetailList.map { ticketDetail ->
                    ticketDetail.relationKeys!!.first().areas!!.first().let {

                        it.name!! + ";" + it.id!!
                    }
                }
                val currentOriginZone = originZoneIdOption.actualData
                // A non-empty origin zone that is no longer listed is cleared. In every other
                // case, including an empty or still-listed value, the origin zone becomes the
                // first listed zone, or null if none.
                if (!currentOriginZone.isNullOrEmpty() && !originZoneIdOption.availableZones!!.contains(
                        element = currentOriginZone
                    )
                ) {
                    logger.debug { "resetting set origin zones" }
                    originZoneIdOption.actualData = null
                } else {
                    originZoneIdOption.actualData = originZoneIdOption.availableZones?.firstOrNull()
                }
            }
        }
        if (originZoneIdOption.actualData != lastOriginZoneIdOption?.actualData) {
            targetZoneIdOption?.actualData = null
            ticketHolderOption?.actualData = null
        }
        // Target zones are requested only when a target option exists and an origin zone is set. A
        // new request happens when no target zones are listed yet or the origin zone changed since
        // the last call.
        if (targetZoneIdOption != null && !originZoneIdOption.actualData.isNullOrEmpty()) {
            if (targetZoneIdOption.availableZones.isNullOrEmpty() || originZoneIdOption.actualData != lastOriginZoneIdOption?.actualData) {
                val targetZoneResult: Pair<List<TicketDetail>?, TicketingError?> =
                    DefaultTicketingEfaNetworkProvider(
                        efaBackend!!
                    ).requestTariffArea(
                        tariff = product.tariff!!,
                        dateTime = departureDateTimeOption?.actualData ?: DateTime(),
                        ticketID = product.selectedChild?.efaId ?: "",
                        priceLevel = priceLevelOption.actualData!!.value,
                        startTariffArea = originZoneIdOption.actualData?.split(";")?.lastOrNull()
                    )
                if (targetZoneResult.second != null) {
                    return targetZoneResult.second
                } else {
                    targetZoneResult.first?.let { ticketDetails: List<TicketDetail> ->
                        targetZoneIdOption.availableZones = ticketDetails.map { ticketDetail ->
                            val lastArea = ticketDetail.relationKeys!!.first().areas!!.last().let {
                                it.name!! + ";" + it.id!!
                            }
                            return@map lastArea
                        }
                        targetZoneIdOption.actualData = targetZoneIdOption.availableZones?.firstOrNull()
                    }
                }
            }
            if (targetZoneIdOption.actualData != lastTargetZoneIdOption?.actualData && ticketHolderOption != null) {
                ticketHolderOption.actualData = null
            }
        }
        // For example, a set origin zone with a target option still unset leaves the origin stop
        // disabled.
        if (queryOriginStopOption != null) {
            queryOriginStopOption.isEnabled =
                originZoneIdOption.actualData != null && (targetZoneIdOption == null || targetZoneIdOption.actualData != null)
        }

        lastValidatedProduct = product
        return null

    }

    /**
     * Resolves the concrete ticket for the product. It picks the active child, then requests
     * ticket details for the chosen zones and time. For detail results marked "MULTIUNITS" it asks
     * a second time with the zones and product id that came back. It stores the product id,
     * valid-until date, price and detail on the product, and finally runs the credit check when
     * more than one credit or unit is involved.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?
    ): TicketingError? {

        // A direct purchase without child products only gets the credit check below
        if (!isDirectPurchase || product.childProducts.isNotEmpty()) {
            val departureDateTimeOption: DateTimeProductOption? =
                product.getProductOption<DateTimeProductOption>()
            var activeChildProductResult: Pair<ChildProduct?, TicketingError?>? = null
            // An existing active child is kept for a non-direct purchase. A direct purchase always
            // re-resolves it.
            if (isDirectPurchase || product.activeChildProduct == null) {
                logger.debug { "getActiveChildProductFromPriceLevel" }
                activeChildProductResult = getActiveChildProduct(product)
            }
            activeChildProductResult?.second?.let { return it }
            // A direct purchase that yields no active child is an invalid selection, and an empty
            // message is returned.
            if (isDirectPurchase && activeChildProductResult?.first == null) {
                return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
            }
            logger.debug { "activechild result=${activeChildProductResult?.first}" }
            val originZoneIdOption: OriginZoneIdProductOption? =
                product.getProductOption<OriginZoneIdProductOption>()
            val targetZoneIdOption: TargetZoneIdProductOption? =
                product.getProductOption<TargetZoneIdProductOption>()

            val priceLevelOption: PriceLevelProductionOption? =
                product.getProductOption<PriceLevelProductionOption>()
            val ticketHolderOption: ProductNumberProductOption? =
                product.getProductOption<ProductNumberProductOption>()

            // The detail request below requires a non-null child here and throws otherwise.
            val tempActiveChildProduct: ChildProduct? =
                if (!isDirectPurchase && product.activeChildProduct != null) product.activeChildProduct
                else activeChildProductResult?.first
            logger.debug { "tempactivechild !=null ->${tempActiveChildProduct != null}" }
            // The origin comes from the zone option's text after the last ";" when that option
            // exists. Otherwise it comes from the first area of the stored main ticket detail.
            val originZoneId = if (originZoneIdOption != null)
                originZoneIdOption.actualData?.split(";")?.lastOrNull()
            else
                product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.id
            // For a non-direct purchase, the stored detail's area count decides the zones. For
            // example, areas with ids "1", "2" and "3" give target "3" and via zone "2". Two areas
            // give only a target, the last id.
            val multiSuburbanRange = product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.size ?: 0
            val targetZoneId =
                targetZoneIdOption?.actualData?.split(";")?.lastOrNull().let { targetZoneids ->
                    if (!isDirectPurchase && multiSuburbanRange >= 2) {
                        product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.lastOrNull()?.id
                    } else targetZoneids
                }
            val middleZoneId = if (!isDirectPurchase && multiSuburbanRange == 3) {
                product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.getOrNull(1)?.id
            } else null
            val currentDateTime = DateTime()
            val orderDateTime =
                departureDateTimeOption?.orderDateTime ?: currentDateTime
            // The departure time never lies in the past
            val departureDateTime = if (orderDateTime < currentDateTime) currentDateTime else orderDateTime
            val ticketDetailResultInitial: Pair<TicketDetail?, TicketingError?> =
                DefaultTicketingEfaNetworkProvider(efaBackend!!)
                    .requestTicketDetails(
                        tariff = product.tariff ?: "",
                        ticketId = tempActiveChildProduct!!.efaId,
                        dateTime = departureDateTime,
                        priceLevel = priceLevelOption?.actualData?.value,
                        originZone = originZoneId,
                        targetZone = targetZoneId,
                        productID = if (!isDirectPurchase) ticketHolderOption?.actualData else null,
                        viaZone = middleZoneId,
                    )
            val childProduct: ChildProduct = tempActiveChildProduct
            if (ticketDetailResultInitial.second != null) {
                return ticketDetailResultInitial.second
            }

            val initialTicketDetail = ticketDetailResultInitial.first
            val ticketDetailResult: Pair<TicketDetail?, TicketingError?> =
                if ("MULTIUNITS" == initialTicketDetail?.timeValidity) {
                    val resultZoneCount = initialTicketDetail?.relationKeys?.firstOrNull()?.areas?.size ?: 0
                    DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(
                        tariff = product.tariff ?: "",
                        ticketId = childProduct.efaId,
                        dateTime = departureDateTime,
                        priceLevel = priceLevelOption?.actualData?.value,
                        originZone = originZoneId,
                        targetZone = if (resultZoneCount >= 2)
                            initialTicketDetail?.relationKeys?.firstOrNull()?.areas?.lastOrNull()?.id
                        else null,
                        productID = initialTicketDetail?.properties?.productId,
                        viaZone = if (resultZoneCount == 3)
                            initialTicketDetail?.relationKeys?.firstOrNull()?.areas?.getOrNull(1)?.id
                        else
                            null
                    )
                } else {
                    ticketDetailResultInitial
                }
            if (ticketDetailResult.second != null) {
                return ticketDetailResult.second
            }
            // A missing or empty product id in the final detail ends the method with
            // TicketDetailsNotAvailable, before any price or detail is stored.
            if (!ticketDetailResult.first?.properties?.productId.isNullOrEmpty()) {
                ticketHolderOption?.actualData = ticketDetailResult.first!!.properties!!.productId
                product.getProductOption<ValidUntilProductOption>()
                    ?.let {
                        it.actualData =
                            ticketDetailResult.first?.validTo?.let { it1 ->
                                ISO8601Formatter.parse(
                                    it1
                                )
                            }
                    }
            } else {
                return TicketingError(
                    TicketingErrorCodes.TicketDetailsNotAvailable.code,
                    "ProductID not available"
                )
            }
            // The price is the detail's gross price, or 0.0 when absent.
            product.activeChildProduct =
                ticketDetailResult.first?.let {
                    childProduct.copy(
                        price = Price(it.priceBrutto ?: 0.0),
                        ticketDetail = it
                    )
                }

            product.mainTicketDetail = ticketDetailResult.first
        }
        // This also runs for direct purchases without children, provided an active child is
        // already set. For example, totalCredit 2, or a totalUnits of 2 in the stored detail,
        // triggers the check. It needs a non-null efaBackend.
        if (product.activeChildProduct != null) {
            if (product.totalCredit > 1 || (product.mainTicketDetail?.properties?.totalUnits
                    ?: 0) > 1
            ) {
                checkAndAdjustAvailableCredit(
                    product,
                    efaBackend!!,
                    shopBackend,
                    loginParameters,
                    shoppingCart
                )
            }
        }
        return null
    }

    /**
     * Returns the detail already stored on the product and makes no network request, so it
     * reflects the last successful setUpActiveChildProduct or form validation.
     */
    override suspend fun getBasicTicketDetails(
        efaBackend: EFA,
        product: Product
    ) = Pair(product.mainTicketDetail, null)

    /**
     * An empty string means no active child is set.
     */
    override fun getBasicTicketId(product: Product): String {
        return (product.activeChildProduct?.efaId ?: "" )
    }

    /**
     * When the child's EFA id has no entry in the map, the product's own texts are returned
     * unchanged. Otherwise each empty text falls back to the product's text. For a border-area
     * form, the "grenzraum" text is used instead, taken first from the child's map and then from
     * the product's map, before falling back to the normal description.
     */
    private fun getDescription(
        productDataForm: ProductDataForm,
        productDescriptions: Map<String, ProductDescription>,
        childEfaId: String,
        originalProduct: Product,
    ): ProductDescription {
        val productDescription = productDescriptions[childEfaId]
            ?: return ProductDescription(originalProduct.description, originalProduct.shortDescription)
        var newDescription = productDescription.description.ifEmpty { originalProduct.description }
        val newShortDescription = productDescription.shortDescription.ifEmpty { originalProduct.shortDescription }
        if (isGrenzraum(productDataForm)) {
            newDescription =  productDescription.rawDescriptionMap?.get("grenzraum") ?:( originalProduct.rawDescriptionMap?.get("grenzraum")?: newDescription)
        }
        return ProductDescription(newDescription, newShortDescription)
    }

    /**
     * Both conditions must hold: the EFA id starts with one of the listed prefixes, and the first
     * relation key has more than one area. For example, an id beginning "305" with two areas is
     * true, while the same id with one area, or with no relation keys, is false.
     */
    private fun isGrenzraum(productDataForm: ProductDataForm): Boolean {
        val efaId = productDataForm.efaId
        val grenzraumPrefixes = listOf("100", "150", "300", "302", "305", "352", "350")

        val zoneCount = productDataForm.relationKeys.firstOrNull()?.areas?.size ?: 0

        return grenzraumPrefixes.any { efaId.startsWith(it) } && zoneCount > 1
    }
}
