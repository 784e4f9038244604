/*
 * Builds the tariff-specific product options for a ticket product from blueprint JSON, adjusts
 * them during a direct purchase, and then settles which child product is active and what quota it
 * has. Configurable options (price level, passenger type, parking place) are derived from the
 * blueprint's child products. Custom options (origin and target zones, origin stop, municipality,
 * and the generator-made options) come from blueprint entries. validateProduct then changes those
 * options in place: it narrows target zones to the chosen origin, derives the price level from the
 * descriptor, and loads municipalities and their stops over the network before calling
 * setSelectedChild. setUpActiveChildProduct fetches ticket details for the active child, and for
 * products whose credit is above one it calls checkAndAdjustAvailableCredit. That method combines
 * purchased quota, cart contents and ticket-detail units into a QuotaPurchaseInfo.
 */
package net.belteria.ticketing.validator

import kotlin.math.ceil

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

import net.belteria.common.util.DateTime
import net.belteria.efa.model.EFA
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.LicensePlateProductOption
import net.belteria.ticketing.MunicipalityProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.ParkingPlaceProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.PassengerTypeProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.QuotaPurchaseInfo
import net.belteria.ticketing.RequiredTicketClassProductOption
import net.belteria.ticketing.RequiredTicketNumberProductOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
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
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.generators.productoptions.ProductOptionGenerator
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider

/**
 * Implementation of RVV Tariff validator, which validates and generate product options.
 */
class RVVTariffValidator : TariffValidator() {
    override val tariffKey = ""

    /**
     * Options are appended in a fixed order: price level, then passenger type, then parking place.
     * Each is added only when its key is present in blueprintListObject, and the first available
     * value is preselected as actualData.
     */
    override fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): List<ProductOption> {
        val productOptions = mutableListOf<ProductOption>()

        // ------------------------------------------------------------------------
        // PriceLevelProductionOption
        // ------------------------------------------------------------------------
        addPriceLevelProductOption(blueprintObject, blueprintListObject, productOptions)

        // ------------------------------------------------------------------------
        // PassengerTypeProductOption
        // ------------------------------------------------------------------------
        if (blueprintListObject.containsKey("PassengerType")) {
            // Only the first passenger type of each child counts, and children with a null list
            // are skipped; distinct keeps first-seen order, so children with [adult], [child] and
            // [adult] give [adult, child] with adult preselected.
            val passengerTypes = blueprintObject.childProducts.mapNotNull { it.passengerType?.first() }.distinct()
            productOptions.add(
                PassengerTypeProductOption(
                    availableTypes = passengerTypes,
                    actualData = passengerTypes.firstOrNull()
                )
            )
        }

        // ------------------------------------------------------------------------
        // ParkingPlaceProductOption
        // ------------------------------------------------------------------------
        if (blueprintListObject.containsKey("ParkingPlace")) {
            // Same derivation as passenger types: the first parking place of each child,
            // deduplicated in first-seen order.
            val parkingPlaces = blueprintObject.childProducts.mapNotNull { it.parkingPlace?.first() }.distinct()
            productOptions.add(
                ParkingPlaceProductOption(
                    availableParkingPlaces = parkingPlaces,
                    actualData = parkingPlaces.firstOrNull()
                )
            )
        }

        return productOptions
    }

    /**
     * Adds at most one price level option. A "descriptor" entry in the parent's
     * customOptionsRequiredBlueprint wins and returns early. Otherwise levels are built from the
     * children, but only when the list object's PriceLevel entry has no Type; any other Type adds
     * nothing here.
     */
    private fun addPriceLevelProductOption(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        productOptions: MutableList<ProductOption>
    ) {

        // Even a descriptor in customOptionsRequiredBlueprint is ignored unless
        // blueprintListObject also names PriceLevel.
        if (blueprintListObject.containsKey("PriceLevel")) {
            val priceLevelBlueprint =
                if (blueprintObject.customOptionsRequiredBlueprint != null && blueprintObject.customOptionsRequiredBlueprint!!.containsKey(
                        "PriceLevel"
                    )
                ) {
                    blueprintObject.customOptionsRequiredBlueprint!!.get("PriceLevel")
                } else {
                    null
                }



            // A non-object value (JSON null, primitive or array) skips the descriptor route and
            // falls through to the child-based route below.
            if (priceLevelBlueprint is JsonObject) {
                val type =
                    if (priceLevelBlueprint.containsKey("Type")) {
                        priceLevelBlueprint.get("Type")!!.jsonPrimitive.content
                    } else {
                        null
                    }
                // The capitalised key is checked before the lower-case one; visibility defaults to
                // shown when neither key is present.
                val hidden =
                    priceLevelBlueprint.get("Hidden")?.jsonPrimitive?.boolean
                        ?: priceLevelBlueprint.get("hidden")?.jsonPrimitive?.boolean
                        ?: false

                // The comparison is case-sensitive, so only the exact lower-case "descriptor"
                // selects this branch.
                if ("descriptor" == type) {
                    val descriptor = priceLevelBlueprint.get("Descriptor") as JsonArray
                    val descriptorEntries = mutableListOf<Triple<String, String, String>>()
                    descriptor.forEach {
                        // Each descriptor entry is expected to hold a price level, an origin zone
                        // and a target zone; entries that split into fewer than three parts are
                        // dropped, and parts beyond the third are ignored.
                        val parts = it.jsonPrimitive.content.split(*charArrayOf())

                        if (parts.size >= 3) {
                            descriptorEntries.add(Triple(parts[0], parts[1], parts[2]))
                        }
                    }
                    // No selectable levels are offered here; validateProduct later sets actualData
                    // from the descriptor once both zones are chosen.
                    productOptions.add(
                        PriceLevelProductionOption(
                            isVisible = !hidden,
                            availablePriceLevels = emptyList(),
                            descriptor = descriptorEntries
                        )
                    )
                    // Returning here keeps the child-based route below from adding a second
                    // PriceLevel option.
                    return
                }
            }

            val blueprint = blueprintListObject.get("PriceLevel")
            val type = if(blueprint is JsonObject) {
                if (blueprint.containsKey("Type")) {
                    blueprint.get("Type")!!.jsonPrimitive.content
                } else {
                    null
                }
            } else {
                null
            }


            // Only an untyped or non-object PriceLevel entry builds levels from children.
            if (type == null) {
                var execute = false
                // execute becomes true when at least one child has a non-empty price level list.
                if (blueprintObject.childProducts.isNotEmpty()){
                    for (childProduct in blueprintObject.childProducts){
                        if (childProduct.priceLevels != null && childProduct.priceLevels.isNotEmpty()){
                            execute = true
                        }
                    }
                }
                if (execute){
                    // The lambda parameter is a child product, despite its name. Each child maps
                    // to its first and last price level; for example, levels [A, B, C] give (A,
                    // C), a single level [A] gives (A, A), and a missing list gives the second
                    // value "".
                    val priceLevels = blueprintObject.childProducts.map {
                        blueprint ->
                        val fromStage = blueprint.priceLevels?.firstOrNull()
                        val toStage = blueprint.priceLevels?.lastOrNull() ?: ""
                        Pair(fromStage, toStage)
                    }
                    // distinct collapses children with the same first/last pair, so each range
                    // appears once; the first entry becomes the value and the last becomes the
                    // display text.
                    val selectedPriceLevel = priceLevels.distinct().map {
                        pair ->
                        PriceLevel(
                            value = pair.first!!,
                            displayValue = pair.second,
                        )
                    }

                    // The first distinct level is preselected.
                    productOptions.add(
                        PriceLevelProductionOption(
                            availablePriceLevels = selectedPriceLevel,
                            actualData = selectedPriceLevel.firstOrNull()
                        )
                    )
                }
            }
        }

    }

    /**
     * Builds zone options from a descriptor PriceLevel and stop/municipality options from
     * OriginStop. It then appends whatever the tariff's generator returns for license plate, date
     * time, ticket class, ticket number and ticket holder, in that order, skipping null results.
     */
    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): List<ProductOption> {
        val generatedOptions = mutableListOf<ProductOption>()

        // parentBlueprint may be null, in which case the generator is looked up with a null
        // tariff.
        val generatedOptionGenerator = ProductOptionGenerator.getGenerator(parentBlueprint?.tariff)

        //Generate OriginZoneIdProductOption and TargetZoneIdProductOption (descriptor entries: price level, origin zone, target zone)
        if (blueprintListObject.containsKey("PriceLevel")) {
            // Only a PriceLevel object with Type "descriptor" produces zone options; any other
            // Type, or a missing one, adds nothing in this block.
            val priceLevel = blueprintListObject.get("PriceLevel") as JsonObject?
            when (priceLevel?.get("Type")?.jsonPrimitive?.content) {
                "descriptor" -> {
                    val descriptor = priceLevel.get("Descriptor") as JsonArray
                    val availableZoneId = mutableListOf<Triple<String, String, String>>()
                    descriptor.forEach {
                        // Uses the same three-part parsing as the price level descriptor, with the
                        // origin zone second and the target zone third.
                        val zones = it.jsonPrimitive.content.split(*charArrayOf())

                        if (zones.size >= 3) {
                            availableZoneId.add(Triple(zones[0], zones[1], zones[2]))
                        }
                    }

                    // creating OriginZoneIdProductOption
                    generatedOptions.add(
                        OriginZoneIdProductOption(
                            isVisible = true,
                            availableZones = availableZoneId.map { it.second }.distinct(),
                            actualData = availableZoneId.map { it.second }.distinct().firstOrNull()
                        )
                    )

                    // The target zone starts disabled and empty; validateProduct fills and enables
                    // it once an origin zone is set. For example, entries (L1,Z1,Z2), (L2,Z1,Z3)
                    // and (L3,Z2,Z3) give origin zones [Z1, Z2], with Z1 preselected.
                    generatedOptions.add(
                        TargetZoneIdProductOption(
                            isVisible = true,
                            isEnabled = false,
                        )
                    )
                }
            }
        }

        // Will generate StartStopProductOption (and MunicipalityProductOption for municipality tickets)
        if (blueprintListObject.containsKey("OriginStop")) {
            // An explicit JSON null yields a default StartStopProductOption with none of the type,
            // visibility or filter settings used below.
            val originStopObject = blueprintListObject.get("OriginStop")
            // A missing key and a JSON null differ here: the containsKey check above has already
            // ruled out a missing key.
            if (originStopObject is JsonNull){
                generatedOptions.add(
                    StartStopProductOption()
                )
            } else {
                // type may be null when the object has no Type entry, and it is passed on as is.
                val originStop = blueprintListObject.get("OriginStop") as JsonObject?
                val type = originStop?.get("Type")?.jsonPrimitive?.content
                val hidden = originStop?.get("Hidden")?.jsonPrimitive?.boolean
                    ?: originStop?.get("hidden")?.jsonPrimitive?.boolean ?: false

                // The municipality option starts with an empty list; during a direct purchase,
                // validateProduct fills it from the network.
                if ("municipalityticket" == type) {
                    generatedOptions.add(MunicipalityProductOption(availableMunicipalities = emptyList()))
                }


                // creating StartStopProductOption
                generatedOptions.add(
                    StartStopProductOption(
                        isVisible = !hidden,
                        isEnabled = false,
                        type = type
                    ).apply {
                        (originStop?.get("Filter") as JsonObject?)?.let { this.filter = it.toStringMap() }
                    }
                )
            }
        }

        // creating LicensePlateProductOption

        generatedOptionGenerator.generateLicensePlateOption(blueprintListObject)?.let {
            // The generator decides from blueprintListObject whether this option applies, and
            // returns null when it does not.
            generatedOptions.add(it)
        }

// creating DateTimeProductOption

        generatedOptionGenerator.generateDateTimeOption(blueprintListObject, isExternal)?.let {
            generatedOptions.add(it)
        }
// creating RequiredTicketClassProductOption

        generatedOptionGenerator.generateRequiredTicketClassOption(blueprintListObject)?.let {
            generatedOptions.add(it)
        }

// creating RequiredTicketNumberProductOption

        generatedOptionGenerator.generateRequiredTicketNumberOption(blueprintListObject)?.let {
            generatedOptions.add(it)
        }

        // The ticket holder option is appended last, when the generator returns one.
        generatedOptionGenerator.generateTicketHolderOption(blueprintListObject)?.let {
            generatedOptions.add(it)
        }

        // The list order is the order in which the options were added above.
        return generatedOptions
    }

    /**
     * Returns null for a null or empty efaId. It first looks for a parent that has a child with
     * exactly that efaId. Otherwise it matches a parent whose efaId equals the part before the
     * first "-" and whose tariff equals tariffKey, ignoring case; for example, "T100-2" falls back
     * to parent "T100".
     */
    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        return productDataForm.efaId.takeIf { !it.isNullOrEmpty() }?.let {
            productList.find { it.childProducts.any { it.efaId == productDataForm.efaId } }
                ?: productList.find { it.efaId == productDataForm.efaId.split("-")[0] && it.tariff.equals(tariffKey, true)  }
        }
    }

    /**
     * Rebuilds a purchasable product from an owned ticket: the product is matched by the ticket's
     * ticketClass and tariff, and NoMatchingProduct is returned when none fits. The result keeps
     * only the option kinds handled below.
     */
    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, TicketingError?> {
        // The Elvis return exits the whole method with the error pair when no product matches.
        val rwVProduct = originalProductList.find { it.efaId == myTicket.ticketClass && it.tariff.equals(tariffKey, true)  }
            ?: return Pair(
                null,
                TicketingError.productDataFormError(
                    ProductDataFormErrorCodes.NoMatchingProduct.code,
                    "There isn't a matching product"
                )
            )

        // only the options below are taken over into the repurchased product
        val productOptions = mutableListOf<ProductOption>()
        // Option kinds other than those handled below are dropped from the repurchased product.
        rwVProduct.allProductOptions().forEach { productOption ->
            if (productOption is DateTimeProductOption) {
                // The repurchased product gets its own top-level copy of each kept option rather
                // than sharing the instance in originalProductList.
                productOptions.add(productOption.copy())
            }
            else if (productOption is PriceLevelProductionOption) {
                // The price level is locked to the ticket's single level, both as the only choice
                // and as the selection.
                productOptions.add(productOption.copy(
                    availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel)),
                    actualData = PriceLevel(myTicket.priceLevel)
                ))
            }
            else if (productOption is StartStopProductOption) {
                // Only a PurchasedMyTicket carries an origin stop; any other ticket gets an empty
                // stop id and name.
                val origin: String
                val originName: String
                if (myTicket is PurchasedMyTicket) {
                    origin = myTicket.origin
                    originName = myTicket.originName
                } else {
                    origin = ""
                    originName = ""
                }
                productOptions.add(productOption.copy(
                    actualData = TicketStop(
                        id = origin,
                        name = originName
                    )
                ))
            }
            else if (productOption is PassengerInfoProductOption) {
                productOptions.add(productOption.copy())
            }
            else if (productOption is LicensePlateProductOption) {
                productOptions.add(productOption.copy())
            }
            else if (productOption is RequiredTicketClassProductOption) {
                productOptions.add(productOption.copy())
            }
            else if (productOption is RequiredTicketNumberProductOption) {
                productOptions.add(productOption.copy())
            }
        }

        // Optional and configurable options are cleared, and only children whose price levels
        // include the ticket's level are kept; with ticket level 3, a child with levels [2, 3]
        // stays and one with [1] is removed.
        val newProduct = rwVProduct.copy(
            customRequiredOptions = productOptions,
            customOptionalOptions = listOf(),
            configurableOptions = listOf(),
            childProducts = rwVProduct.childProducts.filter { cp ->
                cp.priceLevels.map { l -> l.value }.contains(myTicket.priceLevel)
            }
        )
        // A null error in the second slot signals success.
        return Pair(newProduct, null)
    }

    /**
     * Changes the product's options in place during a direct purchase: zones and price level
     * first, then municipality and stops. It returns the first network or lookup error. Every
     * non-error path ends with setSelectedChild, but error returns skip it.
     */
    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): TicketingError? {

        // only for direct purchase
        if (!isDirectPurchase) {
            // Outside a direct purchase, no option is touched and setSelectedChild is not called.
            return null
        }

        // get request options
        val priceLevelOption = product.getProductOption<PriceLevelProductionOption>()
        val originZoneOption = product.getProductOption<OriginZoneIdProductOption>()
        val targetZoneOption = product.getProductOption<TargetZoneIdProductOption>()

        // try to set targetZone options, when filter of price level exists
        if (priceLevelOption?.descriptor != null) {
            // Both zone options must exist; a descriptor on its own changes nothing.
            if (originZoneOption != null && targetZoneOption != null) {
                // The target stays disabled unless an origin is chosen and at least one descriptor
                // entry starts from it.
                targetZoneOption.isEnabled = false
                if (originZoneOption.actualData != null) {
                    // With entries (L1,Z1,Z2), (L2,Z1,Z3) and (L3,Z2,Z3) and origin Z1, the
                    // available targets become [Z2, Z3].
                    val targetZones =
                        priceLevelOption.descriptor!!.filter { it.second == originZoneOption.actualData }
                            .map { it.third }
                    targetZoneOption.availableZones = targetZones
                    targetZoneOption.isEnabled = targetZones.isNotEmpty()
                    // When the previous target is not among the new targets, for example after the
                    // origin changed, the target resets to the first one (or null when there are
                    // none) and the price level selection is cleared.
                    if (!targetZoneOption.availableZones.orEmpty()
                            .contains(targetZoneOption.actualData)
                    ) {
                        targetZoneOption.actualData = targetZoneOption.availableZones.orEmpty()
                            .firstOrNull()
                        priceLevelOption.actualData = null
                    }
                }

                // With origin Z1 and target Z3 in the example above, the entry (L2,Z1,Z3) matches,
                // so L2 becomes both the value and the display text.
                if (originZoneOption.actualData != null && targetZoneOption.actualData != null) {
                    val priceLevelActual =
                        priceLevelOption.descriptor!!.first { it.second == originZoneOption.actualData && it.third == targetZoneOption.actualData }
                    priceLevelOption.actualData = PriceLevel(
                        value = priceLevelActual.first,
                        displayValue = priceLevelActual.first
                    )
                }
            }
        }

        // get requests options
        val municipalityOption =
            product.getProductOption<MunicipalityProductOption>()
        val startStopOption =
            product.getProductOption<StartStopProductOption>()

        // nothing more to set up without municipality and start stop options
        if (municipalityOption == null || startStopOption == null) {
            // Products lacking either the municipality or the start stop option finish here after
            // choosing the child.
            setSelectedChild(product)
            return null
        }

        // try to set data to municipalityOption if have not already done
        if (municipalityOption.availableMunicipalities.isEmpty()) {
            // Municipalities are requested only while the list is empty, so later calls reuse the
            // loaded list and the current selection. A returned error in the second slot is passed
            // straight back.
            val municipalities = DefaultTicketingEfaNetworkProvider(defaultEfa = efaBackend!!).requestMunicipalities(product.tariff!!)
            if (municipalities.second != null) {
                return municipalities.second
            } else {
                // On success the first municipality is preselected; an empty result leaves
                // actualData null, which stops processing at the check below.
                municipalityOption.availableMunicipalities = municipalities.first!!
                municipalityOption.actualData = municipalityOption.availableMunicipalities.firstOrNull()
            }
        }


        // stops can only be requested once a municipality is selected
        startStopOption.isEnabled = false
        // Stops stay disabled until a municipality is selected.
        if (municipalityOption?.actualData == null) {
            setSelectedChild(product)
            return null
        }

        // check if MID correspond to stop ID, otherwise reset stops option
        if (!startStopOption.availableStops.isNullOrEmpty() && startStopOption.availableStops?.first()?.municipalityId.let {
                it != municipalityOption    .actualData!!.id
            }
        ) {
            startStopOption.availableStops = null
            startStopOption.actualData = null
        }

        // stops of the selected municipality are already loaded
        if (!startStopOption.availableStops.isNullOrEmpty()
            && municipalityOption.actualData!!.ticketId != null
        ) {
            // Cached stops are reused only when the municipality already carries a ticketId from
            // an earlier stop request; otherwise the stops are fetched again. The option is always
            // enabled here because the list is non-empty.
            startStopOption.isEnabled = !startStopOption.availableStops.isNullOrEmpty()
            setSelectedChild(product)
            return null
        }

        // get the stops for the municipality id
        val municipalityStops = DefaultTicketingEfaNetworkProvider(defaultEfa = efaBackend!!).requestMunicipalityStops(product.tariff!!, municipalityOption!!.actualData!!.id)
        if (municipalityStops.third != null) {
            return municipalityStops.third
        }
        // A null stop list is reported as NotValidStop, while an empty list passes and leaves the
        // stop option disabled.
        val stops = municipalityStops.first ?: return TicketingError(
            code = TicketingErrorCodes.NotValidStop.code,
            message = "No stops found for municipality"
        )
        // set the stops and the ticket id of the municipality
        municipalityOption.actualData!!.ticketId = municipalityStops.second
        startStopOption.availableStops = stops
        startStopOption.isEnabled = stops.isNotEmpty()
        startStopOption.isEnabled = !startStopOption.availableStops.isNullOrEmpty()

        setSelectedChild(product)
        return null
    }

    /**
     * Has two routes. When the call is not a direct purchase, or the product has children, it
     * picks or keeps an active child and fetches its ticket details. A direct purchase of a
     * product without children uses the parent itself as the active child. Afterwards, products
     * with credit above one get their quota adjusted.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?
    ): TicketingError? {
        if (!isDirectPurchase || product.childProducts.isNotEmpty()) {

            val dataTimeOption =
                product.getProductOption<DateTimeProductOption>()

            // get the active child product if direct purchase OR there is no active product
            val activeChildProductResult =
                if (isDirectPurchase || product.activeChildProduct == null) {
                    // getActiveChildProduct returns the chosen child and an error as a pair.
                    // Outside a direct purchase, an existing active child is kept, and no new
                    // result is computed.
                    getActiveChildProduct(product)
                } else {
                    null
                }

            // return the error, if any
            if (activeChildProductResult?.second != null) {
                return activeChildProductResult.second
            }


            //check if we have an active option
            if (isDirectPurchase) {
                // In a direct purchase, options that match no child are reported as
                // NotValidCombination with an empty message.
                if (activeChildProductResult?.first == null) {
                    return TicketingError(
                        code = TicketingErrorCodes.NotValidCombination.code,
                        message = ""
                    )
                }
            }

            logger.debug { "activechild result=${activeChildProductResult?.first?.toString()}" }

            //get ticket detail if active childproduct is not the same as called childproduct
            if (!isDirectPurchase || product.activeChildProduct?.efaId != activeChildProductResult?.first?.efaId) {

                // child product whose ticket details are requested
                val tempActiveChild =
                    if (!isDirectPurchase && product.activeChildProduct != null) {
                        product.activeChildProduct
                    } else {
                        activeChildProductResult?.first
                    }
                logger.debug { "tempactivechild !=null ->${tempActiveChild != null}" }

                // Details are requested for the order date and time when a date time option
                // exists, and for the current time otherwise; a missing tariff is sent as an empty
                // string.
                val ticketDetail = DefaultTicketingEfaNetworkProvider(efaBackend!!).requestTicketDetails(
                    tariff = product.tariff ?: "",
                    ticketId = tempActiveChild!!.efaId,
                    dateTime = dataTimeOption?.orderDateTime ?: DateTime()
                )
                if (ticketDetail.second != null) {
                    return ticketDetail.second
                }

                // The active child is replaced by a copy priced at the detail's gross price, or at
                // 0.0 when no detail came back.
                product.activeChildProduct = tempActiveChild.copy(
                    price = Price(ticketDetail.first?.priceBrutto ?: 0.0),
                    ticketDetail = ticketDetail.first
                )

                // The parent's main ticket detail is set to the same detail as the active child's.
                product.mainTicketDetail = ticketDetail.first
            }


        } else if (isDirectPurchase) {
            // The parent stands in as its own active child, reusing its efaId, name and main
            // ticket detail.
            product.activeChildProduct = ChildProduct(
                efaId = product.efaId,
                name = product.name,
                ticketDetail = product.mainTicketDetail
            )
            // The price is set only when a main ticket detail exists.
            product.mainTicketDetail?.let {
                product.activeChildProduct!!.price = Price(it.priceBrutto)
            }
        }

        // adjust the quota of products with credit
        if (product.activeChildProduct != null && product.totalCredit > 1) {
            // Runs only for products with a total credit above one; its error, if any, is returned
            // in place of success.
            checkAndAdjustAvailableCredit(
                product,
                efaBackend!!,
                shopBackend,
                loginParameters,
                shoppingCart
            )?.let {
                return it
            }
        }

        return null
    }

    /**
     * Computes how much quota is still available for the active child. It builds a map from
     * product id to credit, taken from purchased quota tickets and from cart items with credit,
     * then sums the entries for the ids listed in the active child's ticket detail. Finally it
     * records the outcome, together with the charging ticket's details, on the active child.
     */
    override suspend fun checkAndAdjustAvailableCredit(
        product: Product,
        efaBackend: EFA,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?
    ): TicketingError? {

        // Maps a product or basic ticket id to a credit count; ids with no entry count as zero in
        // the sums below.
        val consumedCredit = mutableMapOf<String, Int>()

        // collect the credit of the purchased quota tickets
        loginParameters?.let { loginParameters ->
            val ticketingShopProvider =
                DefaultShopNetworkProvider(shopBackend = shopBackend!!)

            // Purchased quota is considered only when login parameters are given; an error from
            // the shop request ends the method through the apply block.
            val purchasedCredits = ticketingShopProvider.requestQuotaTicketInfo(
                accessToken = loginParameters.accessToken
            ).apply {
                if (this.second != null) {
                    return this.second
                }
            }.first

            // adjust consumedCreditMap with the credits
            purchasedCredits?.forEach { quotaTicketInfo ->
                val id = quotaTicketInfo.basicTicketId
                // Credits of tickets with the same basicTicketId are added together; for example,
                // tickets with 5 and 3 credits give 8.
                val boughtEfaIdCredit =
                    if (consumedCredit.containsKey(id)) {
                        consumedCredit[id]!! + quotaTicketInfo.quotaCredit
                    } else {
                        quotaTicketInfo.quotaCredit
                    }
                consumedCredit[id] = boughtEfaIdCredit
            }
        }

        // Cart items with a total credit of one or less do not affect the map.
        shoppingCart!!.shoppingCartItems.forEach { shoppingCartItem ->
            if (shoppingCartItem.product.totalCredit > 1) {
                val efaIdCredit = shoppingCartItem.product.efaId
                val boughtEfaIdCredit =
                    if (consumedCredit.containsKey(efaIdCredit)) consumedCredit[efaIdCredit]!! else 0
                val buyingEfaIdCredit: Int =
                    shoppingCartItem.product.activeChildProduct?.ticketDetail?.properties?.numberOfUnits
                        ?: 0

                // Artificial items add their units. Other items subtract their units from the
                // existing entry, or, when the entry is missing or zero, from their own total
                // credit. For example, with total credit 10, a first item of 2 units gives 8, and
                // a second item of 3 units for the same efaId then gives 5.
                if (shoppingCartItem.isArtificial) {
                    consumedCredit[shoppingCartItem.product.efaId] =
                        boughtEfaIdCredit + buyingEfaIdCredit
                } else {
                    if (boughtEfaIdCredit == 0) {
                        // if there is no entry until now, the entry should be zero so we have to add the total credit
                        consumedCredit[shoppingCartItem.product.efaId] =
                            shoppingCartItem.product.totalCredit - buyingEfaIdCredit
                    } else {
                        // there is already an entry so we have to reduce it subtracting buyingEfaIdCredit
                        consumedCredit[shoppingCartItem.product.efaId] =
                            consumedCredit[shoppingCartItem.product.efaId]!! - buyingEfaIdCredit
                    }
                }
            }
        }


        // sum the consumed credit for tariffProductDefault
        var mergedProductOptions = 0
        // Sums the credit of every id listed as a tariff default or option. For example, default
        // ids A=8 and B (no entry) plus option id C=2 sum to 10.
        product.activeChildProduct!!.ticketDetail!!.properties.tariffProductDefault?.forEach {
            val credit = consumedCredit[it.productId] ?: 0
            mergedProductOptions += credit
        }

        // sum the consumed credit for tariffProductOption
        product.activeChildProduct!!.ticketDetail!!.properties.tariffProductOption?.forEach {
            val credit = consumedCredit[it.productId] ?: 0
            mergedProductOptions += credit
        }

        // credit units of the active child product
        val totalCredit = product.activeChildProduct!!.ticketDetail!!.properties.numberOfUnits ?: 0

        // request the ticket details of the quota ticket
        val ticketDetail = DefaultTicketingEfaNetworkProvider(efaBackend).requestTicketDetails(
            tariff = product.tariff!!,
            ticketId = product.efaId,
            dateTime = DateTime()
        )
        if (ticketDetail.second != null) {
            return ticketDetail.second
        }

        // number of basic products still purchasable with the remaining credit
        val maxNumberItemLeft =
            Math.max(
                0,
                ceil(
                    (totalCredit - mergedProductOptions).toDouble() / product.totalCredit
                ).toInt()
            )

        // Name and id fall back to the product's own values when the detail lacks them;
        // requiredQuota holds the active child's units and remainingQuota holds the summed credit.
        val quotaPurchaseInfo = QuotaPurchaseInfo(
            chargingTicketName = ticketDetail.first?.name ?: product.name,
            chargingTicketId = ticketDetail.first?.id ?: product.efaId,
            chargingTicketDetails = ticketDetail.first!!,
            requiredQuota = totalCredit,
            remainingQuota = mergedProductOptions,
            requiredNumberOfCharges = maxNumberItemLeft,
            pricePerCharge = Price(price = ticketDetail.first!!.priceBrutto)
        )
        // The active child is priced at zero, and the cost of charging is carried separately as
        // pricePerCharge in quotaPurchaseInfo.
        product.activeChildProduct!!.remainingQuota = mergedProductOptions
        product.activeChildProduct!!.price = Price(
            0.0
        )
        product.activeChildProduct!!.quotaPurchaseInfo = quotaPurchaseInfo

        return null
    }
}
