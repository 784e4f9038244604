/*
 * Turns product blueprints fetched from a product list URL into Product models, in two flavours: a
 * direct shop list whose options come from the tariff's TariffValidator, and a trip-results list
 * whose options are derived here from the keys present in each blueprint's option JSON. Both
 * public entry points request the list over HTTP, turn a failed request into a TicketingError, and
 * otherwise walk the blueprints, keeping only those whose validity window contains the current
 * time. Each kept blueprint yields one Product with its child products, ticket dependencies,
 * payment blacklist and terms. Two open hooks let subclasses supply the from-price and the custom
 * properties.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.extensions.serialization.toJsonObject
import net.belteria.ticketing.AreaChoiceProductOption
import net.belteria.ticketing.AuthorizationPermissionProductionOption
import net.belteria.ticketing.AuthorizationRequiredHint
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.EavCodeProductOption
import net.belteria.ticketing.EndStopProductOption
import net.belteria.ticketing.ExtraTariffAreasProductOption
import net.belteria.ticketing.GuestOrderConfiguration
import net.belteria.ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelCodeProductOption
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductCategory
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.RouteAreasProductOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.TargetZoneNameProductOption
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.TicketDependency
import net.belteria.ticketing.TicketManager
import net.belteria.ticketing.ValidUntilProductOption
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.add
import net.belteria.ticketing.extension.firstOfMonth
import net.belteria.ticketing.extension.lastMonday
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.generators.productoptions.ProductOptionGenerator
import net.belteria.ticketing.http.ErrorException
import net.belteria.ticketing.http.HTTP
import net.belteria.ticketing.http.model.shop.ProductListRequest
import net.belteria.ticketing.validator.TariffValidator

/**
 * Shared by both blueprint walks to log when ticket dependency data is found.
 */
@Suppress("UseDataClass")
private val logger = Logging.logger("ProductListGenerator")

/**
 * Open so subclasses can override getFromPriceBasedOnChildren and generateCustomProperties; the
 * validator list is only read, matched by tariff key, when building options for the direct product
 * list and for child products.
 */
open class ProductListGenerator(
    private val tariffValidators: List<TariffValidator>,
) {

    // Exactly one side of the returned pair is non-null: the product list on success, or a
    // TicketingError when the URL is null, the request failed, or the response was missing.
    // isExternal is passed on to every option generator and to the child products.
    suspend fun generateProductList(url: String?, isExternal: Boolean = false): Pair<List<Product>?, TicketingError?> {
        // A null URL is reported at once, without making a request.
        if (url == null) {
            return Pair(null, TicketingError(
                TicketingErrorCodes.InternalError.code,
                "No URL provided for product list"
            ))
        }
        // run makes the Result returned by the request the receiver, so isSuccess, exceptionOrNull
        // and getOrNull below all refer to it.
        return HTTP.ProductListModule.requestProductList(url).run {
            // A failed request is expected to carry an ErrorException, whose error is handed back
            // to the caller unchanged.
            val error = if (isSuccess) null else (exceptionOrNull() as ErrorException).error
            val response: ProductListRequest.Response? = getOrNull()
            if (error == null && response != null) {
                val productResult = generateProductListFromBlueprint(response.products, isExternal)
                Pair(productResult, null)
            } else {
                // Reached when the request succeeded but produced no response; a generic internal
                // error is reported so the caller never gets two nulls.
                Pair(null, error ?: TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "DirectProductListRequest Response was empty"
                ))
            }
        }
    }

    // Builds one Product per currently valid blueprint, in input order; blueprints outside their
    // window are skipped without notice, so the result may be shorter than the input or empty.
    private fun generateProductListFromBlueprint(bluePrintList: List<ParentProductBlueprint>, isExternal: Boolean = false): List<Product> =
        mutableListOf<Product>().apply {
            // The non-local return leaves the whole function with a fresh empty list instead of
            // the mutable list built by apply.
            if (bluePrintList.isEmpty()) return emptyList()
            // Both bounds are inclusive and a null validUntil leaves the window open-ended:
            // validFrom yesterday with no validUntil is kept, validFrom tomorrow is dropped. Each
            // bound is compared against its own newly created DateTime.
            for (blueprint in bluePrintList) {


                // only include products within their validity range

                if (
                    DateTime().compareTo(blueprint.validFrom) >= 0 &&
                    (blueprint.validUntil == null || DateTime().compareTo(blueprint.validUntil) <= 0)
                ) {

                    // Products this one depends on, read from the TicketNeeded array inside the
                    // required custom options; null when there are no required options or no such
                    // key, and an empty list when the array is empty.
                    val ticketNeeded = blueprint.customOptionsRequiredBlueprint?.let { blueprintList ->
                        if (blueprintList.containsKey("TicketNeeded")) {
                            logger.debug { "TicketNeeded found" }
                            // Each array entry must be an object holding Name and EfaId; any other
                            // shape makes the cast or the non-null assertion throw, which stops
                            // generation of the whole list.
                            val ticketNeededJson = blueprintList["TicketNeeded"] as JsonArray
                            ticketNeededJson.map {
                                val item = it as JsonObject
                                logger.debug { "add TicketDependency" }
                                TicketDependency(
                                    name = item["Name"]!!.jsonPrimitive.content,
                                    efaId = item["EfaId"]!!.jsonPrimitive.content
                                )
                            }
                        } else null
                    }

                    // Parsed exactly like TicketNeeded but from the TicketAdded key; the result
                    // becomes the product's bonus tickets.
                    val ticketAdded = blueprint.customOptionsRequiredBlueprint?.let { blueprintList ->
                        if (blueprintList.containsKey("TicketAdded")) {
                            val ticketAddedJson = blueprintList["TicketAdded"] as JsonArray
                            logger.debug { "TicketAdded found" }
                            ticketAddedJson.map {
                                val item = it as JsonObject
                                logger.debug { "add TicketDependency" }
                                TicketDependency(
                                    name = item["Name"]!!.jsonPrimitive.content,
                                    efaId = item["EfaId"]!!.jsonPrimitive.content
                                )
                            }
                        } else null
                    }

                    // Each blacklist entry is a JSON object whose first key is the payment method
                    // id, so an entry like {"4": ...} yields 4; the values are ignored, and a
                    // non-numeric key or an empty object throws.
                    val paymentBlacklist = blueprint.paymentMethodBlacklist?.let {
                        it.map { item -> item.jsonObject.keys.first().toInt() }
                    }

                    // One TermsAndConditions per map entry, keyed by the entry's key, in the map's
                    // iteration order.
                    val termsAndConditions = blueprint.termsAndConditions?.let {
                        it.entries.map { item -> TermsAndConditions(
                            key = item.key,
                            title = item.value.title,
                            text = item.value.text,
                            links = item.value.links
                        ) }
                    }

                    // Configurable options come from the tariff validator first; the required
                    // custom options built next drop every option whose optionKey and
                    // optionSubType, joined into one string, equal those of a configurable option,
                    // so the configurable version wins. The trip-results path resolves the same
                    // clash the other way round.
                    val configurableOptions = generateProductOptions(
                        blueprint,
                        blueprint.configurableOptionsBlueprint,
                        isExternal
                    )

                    // options are matched by key and sub type
                    val customOptions = generateProductOptions(
                        blueprint,
                        blueprint.customOptionsRequiredBlueprint,
                        isExternal,
                        true
                    ).filter { option ->
                        configurableOptions.none {
                            "${it.optionKey}${it.optionSubType}" == "${option.optionKey}${option.optionSubType}"
                        }
                    }.toMutableList()

                    // Stays null unless the blueprint requires authorization, in which case it
                    // carries the hint texts for the user.
                    var authorizationHint: List<AuthorizationRequiredHint>? = null
                    if (blueprint.authorizationRequired != null) {
                        // The option generator is picked by the blueprint's tariff, separately
                        // from the tariffValidators used above.
                        val productGenerator = ProductOptionGenerator.getGenerator(blueprint.tariff)

                        // Added after the duplicate filter, so the authorization option is kept
                        // even if a configurable option shares its key.
                        customOptions.add(productGenerator.generateAuthorizationRequiredOption(
                            blueprint.authorizationRequired)
                        )
                        // Each hint entry keeps its key along with its title and text; a null hint
                        // map leaves the hints null.
                        authorizationHint = blueprint.authorizationRequired.hint?.entries?.map {
                            AuthorizationRequiredHint(it.key, it.value.title, it.value.text)
                        }
                    }

                    // efaId and name fall back to empty strings and totalCredit to 1 when missing;
                    // source 0 marks products built from the direct list, against 1 for trip
                    // results. Optional custom options are not filtered against the configurable
                    // ones.
                    val product = Product(
                        tariff = blueprint.tariff,
                        tariffDisplay = blueprint.tariffDisplay,
                        efaId = blueprint.efaId ?: "",
                        description = TicketManager.parseTranslatedText(blueprint.description),
                        rawDescriptionMap = blueprint.description,
                        name = blueprint.name ?: "",
                        shortDescription = TicketManager.parseTranslatedText(blueprint.shortDescription),
                        rawShortDescriptionMap = blueprint.shortDescription,
                        isHidden = blueprint.productHidden,
                        configurableOptions = configurableOptions,
                        customRequiredOptions = customOptions,
                        customOptionalOptions = generateProductOptions(blueprint, blueprint.customOptionsOptionalBlueprint, isExternal, true),
                        childProducts = generateChildProducts(blueprint, isExternal),
                        fromPrice = getFromPriceBasedOnChildren(blueprint),
                        totalCredit = blueprint.totalCredit ?: 1,
                        sort = blueprint.sort,
                        productCategory = generateProductCategory(blueprint),
                        canBePurchasedExternally = checkCanBePurchasedExternally(blueprint),
                        jpOnly = blueprint.jpOnly,
                        ticketDependencies = ticketNeeded,
                        bonusTickets = ticketAdded,
                        source = 0,
                        areaRestriction = blueprint.areaRestriction,
                        paymentMethodBlacklist = paymentBlacklist,
                        termsAndConditions = termsAndConditions,
                        isBestSelling = blueprint.isBestSelling,
                        authorizationRequiredHints = authorizationHint,
                        guestOrderConfiguration = blueprint.guestOrderQualified?.let {
                            GuestOrderConfiguration(it.providers)
                        }
                    ).apply {
                        // Set after construction through the open hook, so a subclass can derive
                        // properties from the whole blueprint; the base class supplies an empty
                        // JSON object.
                        customProperties = generateCustomProperties(blueprint)
                    }

                    add(product)
                }
            }
        }

    // A product counts as externally purchasable when its own externalPurchase flag is true or its
    // configurable options carry an ExternalPurchase entry that reads as true; a missing entry or
    // any other value gives false.
    private fun checkCanBePurchasedExternally(productBlueprint: ParentProductBlueprint): Boolean
    {
        try {
            if (productBlueprint.externalPurchase == true)
                return true

            if (productBlueprint.configurableOptionsBlueprint?.containsKey("ExternalPurchase") == true) {
                val externalPurchaseJson = productBlueprint.configurableOptionsBlueprint["ExternalPurchase"]
                // The safe cast skips objects and arrays, but reading boolean from a primitive
                // that is neither true nor false throws, which the catch below turns into false.
                if ((externalPurchaseJson as? JsonPrimitive)?.boolean == true)
                    return true
            }
            return false
        }
        catch (e: Exception)
        {
            // Any exception while reading the flags makes the product count as not externally
            // purchasable instead of failing the whole list.
            return false;
        }
    }
    // Name and Description may each be a plain string or an object of translations resolved
    // through TicketManager.parseTranslatedText; any other shape or a missing key gives an empty
    // string. Sort defaults to -1 and the tariff fields to empty strings, while InfoLink stays
    // null when absent.
    private fun generateProductCategory(productBlueprint: ParentProductBlueprint): ProductCategory? {
        productBlueprint.productCategoryBlueprint?.let { categoryBlueprint ->
            return ProductCategory(
                name = when (val nameJson = categoryBlueprint["Name"]) {
                    is JsonPrimitive -> nameJson.content
                    is JsonObject -> TicketManager.parseTranslatedText(nameJson.toStringMap())
                    else -> ""
                },
                description = when (val descriptionJson = categoryBlueprint["Description"]) {
                    is JsonPrimitive -> descriptionJson.content
                    is JsonObject -> TicketManager.parseTranslatedText(descriptionJson.toStringMap())
                    else -> ""
                },
                sort = categoryBlueprint["Sort"]?.jsonPrimitive?.int ?: -1,
                tariff = categoryBlueprint["Tariff"]?.jsonPrimitive?.content ?: "",
                tariffDisplay = categoryBlueprint["TariffDisplay"]?.jsonPrimitive?.content ?: "",
                infoLink = categoryBlueprint["InfoLink"]?.jsonObject?.toStringMap()
            ).let {
                return it
            }
        }
            // Reached only when the blueprint has no category data.
            return null
    }

    @Suppress("SpreadOperator")
    private fun generateChildProducts(productBlueprint: ParentProductBlueprint, isExternal: Boolean = false) =
        mutableListOf<ChildProduct>().apply {
            // Child products keep the parent's order; each takes only the first listed parking
            // place, passenger type and person count, defaulting to an empty string, an empty
            // string and 1. Null price level entries are dropped and a missing price becomes 0.0.
            for (blueprint in productBlueprint.childProducts) {
                // Child option blueprints are built with the parent's tariff: the child's required
                // options end up as configurableOptions and its optional ones as customOptions.
                add(
                    ChildProduct(
                    efaId = blueprint.efaId ?: "",
                    description = TicketManager.parseTranslatedText(blueprint.description),
                    rawDescriptionMap = blueprint.description,
                    name = blueprint.name ?: "",
                    shortDescription = TicketManager.parseTranslatedText(blueprint.shortDescription),
                    rawShortDescriptionMap = blueprint.shortDescription,
                    parkingPlace = blueprint.parkingPlace?.firstOrNull() ?: "",
                    passengerType = blueprint.passengerType?.firstOrNull() ?: "",
                    priceLevels = blueprint.priceLevels?.filterNotNull()?.map { PriceLevel(it) } ?: emptyList(),
                    price = Price(price = blueprint.price ?: 0.0),
                    passengerCount = blueprint.persons?.firstOrNull() ?: 1,
                    configurableOptions = generateProductOptionsForChildProduct(
                        blueprint.customOptionsRequiredBlueprint,
                        productBlueprint.tariff,
                        isExternal
                    ),
                    customOptions = generateProductOptionsForChildProduct(
                        blueprint.customOptionsOptionalBlueprint,
                        productBlueprint.tariff,
                        isExternal
                    ),
                        jpOnly = blueprint.jpOnly
                    )
                )
            }
        }

    // Extension point for subclasses; the base class ignores the children and reports a from-price
    // of 0.0.
    protected open fun getFromPriceBasedOnChildren(blueprint: ParentProductBlueprint): Price {
        return Price(price = 0.0)
    }

    // Extension point for subclasses; the base implementation returns an empty JSON object.
    protected open fun generateCustomProperties(blueprint: ParentProductBlueprint): JsonObject {
        return mutableMapOf<String, JsonObject>().toJsonObject()
    }

    // Null option JSON gives an empty list. Otherwise the validator is the last entry in
    // tariffValidators whose tariffKey equals the tariff ignoring case, so a later validator for
    // the same tariff overrides an earlier one; with no match the result is empty. isCustomOptions
    // selects which validator method builds the options.
    private fun generateProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject?,
        isExternal: Boolean = false,
        isCustomOptions: Boolean = false
    ): List<ProductOption> {
        return blueprintListObject?.let {
            val validator = tariffValidators.findLast {
                it.tariffKey.equals(blueprintObject.tariff, true)
            }
            // This return leaves the function from inside let, so the trailing elvis below is
            // reached only when the option JSON is null.
            return if (!isCustomOptions) {
                validator?.generateConfigurableAndCustomProductOptions(
                    blueprintObject,
                    blueprintListObject,
                    isExternal
                ) ?: emptyList()
            } else {
                validator?.generateCustomProductOptions(
                    blueprintObject,
                    blueprintListObject,
                    isExternal
                ) ?: emptyList()
            }
        } ?: emptyList()
    }

    // Same validator lookup as generateProductOptions, but it always builds custom options and
    // passes no parent blueprint, since child products have only the tariff to go on.
    private fun generateProductOptionsForChildProduct(
        blueprintListObject: JsonObject?,
        tariff: String,
        isExternal: Boolean = false
    ): List<ProductOption> {
        return blueprintListObject?.let {
            val validator = tariffValidators.findLast {
                it.tariffKey.equals(tariff, true)
            }
            return validator?.generateCustomProductOptions(null, blueprintListObject, isExternal)
                ?: emptyList()
        } ?: emptyList()
    }

    // Mirrors generateProductList for trip results: same null-URL and error handling, but the
    // blueprints become products through generateTripResultProductListFromBlueprint, without the
    // isExternal flag.
    suspend fun generateProductListForTripResults(url: String?): Pair<List<Product>?, TicketingError?> =
        if (url == null) {
            Pair(
                null, TicketingError(
                    TicketingErrorCodes.InternalError.code,
                    "No URL provided for product list"
                )
            )
        } else {
            HTTP.ProductListModule.requestProductList(url).run {
                val error = if (isSuccess) null else (exceptionOrNull() as ErrorException).error
                val response: ProductListRequest.Response? = getOrNull()
                if (error == null && response != null) {
                    // An empty products list in the response yields an empty product list, not an
                    // error.
                    Pair(generateTripResultProductListFromBlueprint(response.products), null)
                } else {
                    Pair(
                        null,
                        error ?: TicketingError(
                            TicketingErrorCodes.InternalError.code,
                            "TripResultsProductListRequest Response was empty"
                        )
                    )
                }
            }
        }

    // Differs from the direct list in that options are derived locally by
    // generateTripResultsProductOptions instead of the tariff validators, products carry source 1,
    // child products are built with isExternal false, and the raw description maps, sort,
    // category, external purchase flag and jpOnly are not passed to Product.
    private fun generateTripResultProductListFromBlueprint(bluePrintList: List<ParentProductBlueprint>): List<Product> =
        mutableListOf<Product>().apply {
            if (bluePrintList.isEmpty()) return emptyList()
            for (blueprint in bluePrintList) {

                // only include products within their validity range
                if (
                    DateTime().compareTo(blueprint.validFrom) >= 0 &&
                    (blueprint.validUntil == null || DateTime().compareTo(blueprint.validUntil) <= 0)
                ) {

                    val ticketNeeded = blueprint.customOptionsRequiredBlueprint?.let { blueprintList ->
                        if (blueprintList.containsKey("TicketNeeded")) {
                            logger.debug { "TicketNeeded found" }
                            val ticketNeededJson = blueprintList["TicketNeeded"] as JsonArray
                            ticketNeededJson.map {
                                val item = it as JsonObject
                                logger.debug { "add TicketDependency" }
                                TicketDependency(
                                    name = item["Name"]!!.jsonPrimitive.content,
                                    efaId = item["EfaId"]!!.jsonPrimitive.content
                                )
                            }
                        } else null
                    }

                    val ticketAdded = blueprint.customOptionsRequiredBlueprint?.let { blueprintList ->
                        if (blueprintList.containsKey("TicketAdded")) {
                            val ticketAddedJson = blueprintList["TicketAdded"] as JsonArray
                            logger.debug { "TicketAdded found" }
                            ticketAddedJson.map {
                                val item = it as JsonObject
                                logger.debug { "add TicketDependency" }
                                TicketDependency(
                                    name = item["Name"]!!.jsonPrimitive.content,
                                    efaId = item["EfaId"]!!.jsonPrimitive.content
                                )
                            }
                        } else null
                    }

                    val paymentBlacklist = blueprint.paymentMethodBlacklist?.let {
                        it.map { item -> item.jsonObject.keys.first().toInt() }
                    }

                    val termsAndConditions = blueprint.termsAndConditions?.let {
                        it.entries.map { item -> TermsAndConditions(
                            key = item.key,
                            title = item.value.title,
                            text = item.value.text,
                            links = item.value.links
                        ) }
                    }

                    // Required custom options come first here, and the authorization option, if
                    // any, is appended before the configurable options are built. Configurable
                    // options whose key and sub type match any custom option, the authorization
                    // one included, are then dropped, the reverse of the direct list, where
                    // configurable options win.
                    var customOptions = generateTripResultsProductOptions(blueprint, blueprint.customOptionsRequiredBlueprint).toMutableList()

                    var authorizationHint: List<AuthorizationRequiredHint>? = null
                    if (blueprint.authorizationRequired != null) {
                        val productGenerator = ProductOptionGenerator.getGenerator(blueprint.tariff)

                        customOptions.add(productGenerator.generateAuthorizationRequiredOption(
                            blueprint.authorizationRequired)
                        )
                        authorizationHint = blueprint.authorizationRequired.hint?.entries?.map {
                            AuthorizationRequiredHint(it.key, it.value.title, it.value.text)
                        }
                    }

                    // efaId and name default to empty strings and totalCredit to 1, as in the
                    // direct list.
                    val product = Product(
                        tariff = blueprint.tariff,
                        tariffDisplay = blueprint.tariffDisplay,
                        efaId = blueprint.efaId ?: "",
                        description = TicketManager.parseTranslatedText(blueprint.description),
                        name = blueprint.name ?: "",
                        shortDescription = TicketManager.parseTranslatedText(blueprint.shortDescription),
                        isHidden = blueprint.productHidden,
                        // options are matched by key and sub type
                        configurableOptions = generateTripResultsProductOptions(blueprint, blueprint.configurableOptionsBlueprint)
                            .filter { option ->
                                customOptions.none {
                                    "${it.optionKey}${it.optionSubType}" == "${option.optionKey}${option.optionSubType}"
                                }
                            },
                        customRequiredOptions = customOptions,
                        customOptionalOptions = generateTripResultsProductOptions(blueprint, blueprint.customOptionsOptionalBlueprint),
                        childProducts = generateChildProducts(blueprint),
                        fromPrice = getFromPriceBasedOnChildren(blueprint),
                        totalCredit = blueprint.totalCredit ?: 1,
                        ticketDependencies = ticketNeeded,
                        bonusTickets = ticketAdded,
                        source = 1,
                        areaRestriction = blueprint.areaRestriction,
                        paymentMethodBlacklist = paymentBlacklist,
                        termsAndConditions = termsAndConditions,
                        isBestSelling = blueprint.isBestSelling,
                        authorizationRequiredHints = authorizationHint,
                        guestOrderConfiguration = blueprint.guestOrderQualified?.let {
                            GuestOrderConfiguration(it.providers)
                        }
                    ).apply {
                        customProperties = generateCustomProperties(blueprint)
                    }
                    add(product)
                }
            }
        }

    // Builds options purely from which keys the option JSON contains, checking them in a fixed
    // order; unknown keys are ignored and null JSON gives an empty list. Most entries accept
    // either an object with a Hidden flag (often also spelled hidden) or JSON null, and decide
    // presence and visibility from that.
    private fun generateTripResultsProductOptions(
        blPrint: ParentProductBlueprint,
        blueprintListObject: JsonObject?
    ): List<ProductOption> {
        return blueprintListObject?.let {
            val productOptionList = mutableListOf<ProductOption>()

            // Only a value reading as true adds the permission option; false leaves it out, and a
            // value that does not read as a boolean throws.
            if (blueprintListObject.containsKey("AuthorizationRequired") &&
                blueprintListObject.getValue("AuthorizationRequired").jsonPrimitive.boolean
            ) {
                productOptionList.add(AuthorizationPermissionProductionOption(actualData = null))
            }

            // An object with Hidden true suppresses the option; any other object, JSON null or
            // primitive adds it with an empty list of available price levels.
            if (blueprintListObject.containsKey("PriceLevel")) {

                val obj = blueprintListObject["PriceLevel"]
                if (obj is JsonObject) {

                    val hasIncidentals = obj["Hidden"]?.jsonPrimitive
                    val optionIncidents = hasIncidentals?.boolean ?: false

                    if(!optionIncidents) {
                        productOptionList.add(PriceLevelProductionOption(availablePriceLevels = arrayListOf()))
                    }
                } else {
                    productOptionList.add(PriceLevelProductionOption(availablePriceLevels = arrayListOf()))
                }
            }

            if (blueprintListObject.containsKey("PriceLevelCode")) {
                val obj = blueprintListObject["PriceLevelCode"]
                val isHidden = when (obj) {
                    is JsonObject -> {
                        // Either spelling of the hidden flag is accepted, with Hidden checked
                        // first.
                        val prim = obj["Hidden"] ?: obj["hidden"]
                        prim?.jsonPrimitive?.boolean ?: false
                    }
                    else -> false
                }
                // The default code is the Value of the first entry in Values; for
                // {"Values":[{"Value":"A"},{"Value":"B"}]} both initial and actual data become
                // "A", and a missing or empty Values leaves them null.
                val values = (obj as? JsonObject)?.get("Values") as? JsonArray
                val defaultCode = (values?.firstOrNull() as? JsonObject)
                    ?.get("Value")?.jsonPrimitive?.content
                // JsonNull must be matched before JsonPrimitive because JsonNull is itself a
                // JsonPrimitive; arrays add no option at all.
                when (obj) {
                    is JsonObject -> {
                        productOptionList.add(PriceLevelCodeProductOption(
                            isVisible = !isHidden,
                            initialData = defaultCode,
                            actualData = defaultCode
                        ))
                    }
                    is JsonNull -> {
                        // Disabled explicitly
                        productOptionList.add(PriceLevelCodeProductOption(
                            isVisible = false
                        ))
                    }
                    is JsonPrimitive -> {
                        // Primitive code value, used as the price level code but not shown
                        val code = obj.content
                        // The primitive's content serves as both initial and actual data, so a
                        // value of "B2" yields "B2" for both.
                        productOptionList.add(PriceLevelCodeProductOption(
                            isVisible = false,
                            initialData = code,
                            actualData = code
                        ))
                    }
                    else -> {}
                }
            }

            // Only the key's presence matters; the choices come from the children, taking each
            // child's first person count, without duplicates and in ascending order. Children with
            // persons [2, 3], [1] and [2] give [1, 2].
            if (blueprintListObject.containsKey("Persons")) {
                productOptionList.add(
                    PassengerCountProductOption(
                        availableNumberOfPassengers = blPrint.childProducts
                            .filter { it.persons?.isNotEmpty() == true }
                            .mapNotNull { it.persons?.first() }
                            .distinct()
                            .sorted()
                    )
                )
            }

            // JSON null adds a visible start stop option; an object without a Hidden key, or with
            // Hidden true, adds nothing.
            if (blueprintListObject.containsKey("OriginStop")) {
                val originStopElement = blueprintListObject["OriginStop"]
                if (originStopElement is JsonNull) {
                    productOptionList.add(
                        StartStopProductOption(isVisible = true)
                    )
                } else {
                    val obj = originStopElement as JsonObject?
                    val hasIncidentals = obj?.get("Hidden")?.jsonPrimitive
                    val optionIncidents = hasIncidentals?.boolean ?: false

                    // only added when the stop is explicitly marked as not hidden
                    if (obj == null || (obj.containsKey("Hidden") && !optionIncidents)) {
                        val option = StartStopProductOption(isVisible = true)
                        // A Filter object is attached as a string map; a Filter that is present
                        // but not an object throws on the cast.
                        val filter = obj?.get("Filter") as JsonObject?
                        if (filter != null) {
                            option.filter = filter.toStringMap()
                        }
                        productOptionList.add(option)
                    }
                }
            }

            // Same presence rules as OriginStop, but no filter is attached.
            if (blueprintListObject.containsKey("DestinationStop")) {
                val destinationStopElement = blueprintListObject["DestinationStop"]
                if (destinationStopElement is JsonNull) {
                    productOptionList.add(EndStopProductOption(isVisible = true))
                } else {
                    val obj = destinationStopElement as JsonObject?
                    val hasIncidentals = obj?.get("Hidden")?.jsonPrimitive
                    val optionIncidents = hasIncidentals?.boolean ?: false

                    // only added when the stop is explicitly marked as not hidden
                    if (obj == null || (obj.containsKey("Hidden") && !optionIncidents)) {
                        productOptionList.add(EndStopProductOption(isVisible = true))
                    }
                }
            }

            // ValidFrom must be an object. PreSale sets the booking horizon, and Type then picks
            // month, week or fixed-date handling.
            if (blueprintListObject.containsKey("ValidFrom")) {
                val obj = blueprintListObject["ValidFrom"] as JsonObject
                val hasIncidentals = (obj["Hidden"] ?: obj["hidden"])?.jsonPrimitive
                val optionIncidents = hasIncidentals?.boolean ?: false

                val relativeRef =
                    if (obj.containsKey("Type")) {
                        obj["Type"]!!.jsonPrimitive.content
                    } else null

                var offsetDays: Int? = null
                var relativeToNow = false

                if (obj.containsKey("PreSale")) {
                    // The offset is what remains after removing every d, so "30d" gives 30; "now"
                    // and other unparsable values leave it null, and "now" instead pins the option
                    // to the present.
                    offsetDays = obj["PreSale"]!!.jsonPrimitive.content.replace("d", "").toIntOrNull()
                    relativeToNow = "now" == obj["PreSale"]!!.jsonPrimitive.content
                }

                val now = DateTime()

                // The Hidden flag only affects this "now" case; every other branch creates a
                // visible option.
                if (relativeToNow) {
                    productOptionList.add(DateTimeProductOption.createFixedNow(isVisible =  !optionIncidents))
                } else {
                    // month starts now with the fixed time at the first of the month, week anchors
                    // every date at lastMonday, date fixes everything to now, and any other or
                    // missing Type builds a fixed date and time from now. latestDate is the anchor
                    // plus offsetDays (the date branch adds them to a freshly created DateTime),
                    // or null without an offset.
                    when (relativeRef) {
                        "month" -> productOptionList.add(
                            DateTimeProductOption(
                                optionKey = "DateTime",
                                type = DateTimeProductOption.Type.MONTH_YEAR,
                                isVisible = true,
                                initialData = now,
                                earliestDate = now,
                                fixedTime = now.firstOfMonth(),
                                latestDate = offsetDays?.let { now.add(offsetDays) }
                            )
                        )
                        "week" -> now.lastMonday().also { selectedTime ->
                            productOptionList.add(
                                DateTimeProductOption(
                                    optionKey = "DateTime",
                                    type = DateTimeProductOption.Type.WEEK,
                                    isVisible = true,
                                    initialData = selectedTime,
                                    earliestDate = selectedTime,
                                    fixedTime = selectedTime,
                                    latestDate = offsetDays?.let { selectedTime.add(offsetDays) },
                                    actualData = selectedTime
                                )
                            )
                        }
                        "date" -> productOptionList.add(
                            DateTimeProductOption(
                                optionKey = "DateTime",
                                type = DateTimeProductOption.Type.FIXED_TIME,
                                isVisible = true,
                                initialData = now,
                                earliestDate = now,
                                fixedTime = now,
                                latestDate = offsetDays?.let { DateTime().add(offsetDays) }
                            )
                        )
                        else -> productOptionList.add(
                            DateTimeProductOption.createFixedDateAndTime(
                                fixedTime = now,
                                earliestDate = now,
                                fixedDate = now,
                                latestDate = offsetDays?.let { now.add(offsetDays) }
                            )
                        )
                    }
                }
            }

            // An object adds the option with visibility from Hidden or hidden, JSON null adds the
            // default option, and any other primitive or an array adds nothing.
            if (blueprintListObject.containsKey("ValidUntil")) {
                val validUntilElement = blueprintListObject["ValidUntil"]
                if (validUntilElement is JsonObject) {
                    val hidden = (validUntilElement["Hidden"] ?: validUntilElement["hidden"])?.jsonPrimitive
                    val isHidden = hidden?.boolean ?: false
                    productOptionList.add(ValidUntilProductOption(isVisible = !isHidden))
                } else if (validUntilElement is JsonNull) {
                    productOptionList.add(ValidUntilProductOption())
                }
            }

            // Unlike the stop keys, an object without Hidden adds the option here; only Hidden
            // true leaves it out, and JSON null also adds it.
            if (blueprintListObject.containsKey("RelationId")) {
                val relErel = blueprintListObject["RelationId"]
                if (relErel is JsonNull) {
                    productOptionList.add(RelationIdValueProductionOption())
                } else {
                    val obj = relErel as JsonObject?
                    val hasIncidentals = obj?.get("Hidden")?.jsonPrimitive
                    val optionIncidents = hasIncidentals?.boolean ?: false

                    if (obj == null || !optionIncidents) {
                        productOptionList.add(RelationIdValueProductionOption())
                    }
                }
            }

            // Origin zone names and ids are never shown; the key's presence alone adds the option.
            if (blueprintListObject.containsKey("OriginZoneName")) {
                productOptionList.add(OriginZoneNameProductOption(isVisible = false))
            }

            if (blueprintListObject.containsKey("OriginZoneId")) {
                productOptionList.add(OriginZoneIdProductOption(isVisible = false))
            }

            // Follows the RelationId presence rules, and the option is always invisible.
            if (blueprintListObject.containsKey("DestinationZoneName")) {
                val dzName = blueprintListObject["DestinationZoneName"]
                if (dzName is JsonNull) {
                    productOptionList.add(TargetZoneNameProductOption(isVisible = false))
                } else {
                    val obj = dzName as JsonObject?
                    val hasIncidentals = obj?.get("Hidden")?.jsonPrimitive
                    val optionIncidents = hasIncidentals?.boolean ?: false

                    if (obj == null || !optionIncidents) {
                        productOptionList.add(TargetZoneNameProductOption(isVisible = false))
                    }
                }
            }

            // Same rules as DestinationZoneName.
            if (blueprintListObject.containsKey("DestinationZoneId")) {
                val dzName = blueprintListObject["DestinationZoneId"]
                if (dzName is JsonNull) {
                    productOptionList.add(TargetZoneIdProductOption(isVisible = false))
                } else {
                    val obj = dzName as JsonObject?
                    val hasIncidentals = obj?.get("Hidden")?.jsonPrimitive
                    val optionIncidents = hasIncidentals?.boolean ?: false

                    if (obj == null || !optionIncidents) {
                        productOptionList.add(TargetZoneIdProductOption(isVisible = false))
                    }
                }
            }

            // An object adds an option visible unless Hidden or hidden is true, defaulting to the
            // first Values entry's Value; any other form, JSON null included, adds a hidden option
            // with no default.
            if (blueprintListObject.containsKey("EavCode")) {
                val obj = blueprintListObject["EavCode"]
                if (obj is JsonObject) {
                    val prim = obj["Hidden"] ?: obj["hidden"]
                    val isHidden = prim?.jsonPrimitive?.boolean ?: false
                    val values = obj["Values"] as? JsonArray
                    val defaultCode = (values?.firstOrNull() as? JsonObject)?.get("Value")?.jsonPrimitive?.content
                    productOptionList.add(
                        EavCodeProductOption(isVisible = !isHidden, initialData = defaultCode, actualData = defaultCode)
                    )
                } else {
                    productOptionList.add(EavCodeProductOption(isVisible = false))
                }
            }

            if (blueprintListObject.containsKey("AreaChoice")) {
                val obj = blueprintListObject["AreaChoice"]
                // Each value is assigned exactly once in the branches below, so both can stay
                // read-only.
                val isHidden: Boolean
                val defaultCode: String?
                if (obj is JsonObject) {
                    val prim = obj["Hidden"] ?: obj["hidden"]
                    isHidden = prim?.jsonPrimitive?.boolean ?: false
                    val values = obj["Values"] as? JsonArray
                    defaultCode = (values?.firstOrNull() as? JsonObject)?.get("Value")?.jsonPrimitive?.content
                } else {
                    // The primitive form gives a fixed, hidden area code. A JsonNull gives a
                    // hidden option with no default, since null is a primitive with no content.
                    defaultCode = obj?.jsonPrimitive?.contentOrNull
                    isHidden = true
                }
                productOptionList.add(AreaChoiceProductOption(isVisible = !isHidden, initialData = defaultCode, actualData = defaultCode))
            }

            // Same rules as EavCode.
            if (blueprintListObject.containsKey("ProductNumber")) {
                val obj = blueprintListObject["ProductNumber"]
                if (obj is JsonObject) {
                    val prim = obj["Hidden"] ?: obj["hidden"]
                    val isHidden = prim?.jsonPrimitive?.boolean ?: false
                    val values = obj["Values"] as? JsonArray
                    val defaultCode = (values?.firstOrNull() as? JsonObject)?.get("Value")?.jsonPrimitive?.content
                    productOptionList.add(ProductNumberProductOption(isVisible = !isHidden, initialData = defaultCode, actualData = defaultCode))
                } else {
                    productOptionList.add(ProductNumberProductOption(isVisible = false))
                }
            }

            // Presence alone adds an invisible route areas option.
            if (blueprintListObject.containsKey("RouteAreas")) {
                productOptionList.add(RouteAreasProductOption(isVisible = false))
            }

            // The value must be an object or the cast throws; the option is visible unless Hidden
            // or hidden is true.
            if (blueprintListObject.containsKey("OriginStopTariffAuthorityAssignedId")) {
                val am = blueprintListObject["OriginStopTariffAuthorityAssignedId"] as JsonObject?
                val hasIncidentals = (am?.get("Hidden") ?: am?.get("hidden"))?.jsonPrimitive
                val optionIncidents = hasIncidentals?.boolean ?: false
                productOptionList.add(OriginStopTariffAuthorityAssignedIdProductOption(isVisible = !optionIncidents))
            }

            // An object sets visibility from Hidden or hidden, the passenger count from
            // NumberOfPassengers (default 1) and attribute names from Attributes; any other form
            // adds the option with its defaults.
            if (blueprintListObject.containsKey("TicketHolder")) {
                val obj = blueprintListObject["TicketHolder"]

                if (obj is JsonObject) {
                    val controlHidden = obj["Hidden"] ?: obj["hidden"]
                    val isHidden = controlHidden?.jsonPrimitive?.boolean ?: false
                    val maxPassengers = obj["NumberOfPassengers"]?.jsonPrimitive?.int ?: 1
                    // Attributes must be an array of primitives, each primitive's content becoming
                    // one attribute name; a missing array leaves attributes null.
                    val passengerProperties = (obj["Attributes"] as JsonArray?)?.map { it.jsonPrimitive.content }
                    productOptionList.add(
                        PassengerInfoProductOption(
                            isVisible = !isHidden,
                            numberOfPassengers = maxPassengers,
                            attributes = passengerProperties
                        )
                    )
                } else {
                    productOptionList.add(PassengerInfoProductOption())
                }
            }

            // Added hidden but enabled whenever the key is present, whatever its value.
            if (blueprintListObject.containsKey("ExtraTariffArea")) {
                productOptionList.add(ExtraTariffAreasProductOption(isVisible = false, isEnabled = true))
            }

            // Options appear in the order of the checks above.
            productOptionList

        } ?: emptyList()
    }
}
