/*
 * Configures and rebuilds products of the "WTB" tariff from blueprint JSON, EFA ticket lookups and
 * saved ticket data. generateCustomProductOptions turns blueprint keys into product options.
 * validateProduct then fills those options from EFA ticket-type and ticket-detail requests, and
 * setUpActiveChildProduct records the fetched price and detail on the product. These steps share
 * state by mutating the Product in place: its options, activeChildProduct and mainTicketDetail,
 * which later steps read back. The remaining overrides build a product copy with locked option
 * values from a data form, a credit ticket or a previous ticket, and each EFA request uses a new
 * DefaultTicketingEfaNetworkProvider.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.efa.model.EFA
import net.belteria.ticketing.AuthorizationPermissionProductionOption
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.EavCodeProductOption
import net.belteria.ticketing.ExtraTariffAreasProductOption
import net.belteria.ticketing.PassengerCountProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelCodeProductOption
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductDescription
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.RelationIdTicketTypeProductionOption
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.RouteAreasProductOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.TicketStop
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.PurchasedMyTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.error.productDataFormError
import net.belteria.ticketing.extension.add
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.extension.toStringMap
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.provider.network.TicketingEfaNetworkProvider

/**
 * Most methods work on the Product passed in and change its options and child product in place.
 * The data-form, credit and repurchase paths instead return a copy of a matched product.
 */
class WTBTariffValidator : TariffValidator() {
    /**
     * Product lookups compare this key with Product.tariff ignoring case, so "wtb" and "WTB" both
     * match.
     */
    override val tariffKey: String = "WTB"

    /**
     * Returns the first error found, or null once the options are filled in. Both branches assert
     * efaBackend non-null, so callers must supply it whenever permissions pass or no login
     * parameters are given.
     */
    override suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend?,
        efaBackend: EFA?,
        loginParameters: LoginParameters?
    ): TicketingError? {
        // Permissions are only checked when login parameters are present, and any error from
        // checkPermissions ends validation before EFA is contacted.
        loginParameters?.let { loginParam ->
            checkPermissions(product, loginParam, personalizationBackend)?.let {
                return it
            }
        }

        // A non-direct purchase only completes extra tariff and route areas. A direct purchase
        // runs the ticket-type and relation-area setup.
        return if (!isDirectPurchase) {
            setUpExtraTariffItems(product, efaBackend!!)
        } else {
            setUpRelationIdProductOption(product, efaBackend!!)
        }
    }

    /**
     * Works in two rounds when the product has a ticket-type option. The first call only loads the
     * ticket types, and a later call with a selected type fetches its details and fills the
     * dependent options. Without a ticket-type option, control goes straight to
     * finishRelationIdProductOption.
     */
    private suspend fun setUpRelationIdProductOption(product: Product, efaBackend: EFA): TicketingError? {
        val relationKeyOption: RelationIdTicketTypeProductionOption? =
            product.getProductOption<RelationIdTicketTypeProductionOption>()
        val dateTimeOption: DateTimeProductOption? =
            product.getProductOption<DateTimeProductOption>()

        val priceLevelCodeOption: PriceLevelCodeProductOption? =
            product.getProductOption<PriceLevelCodeProductOption>()

        if (relationKeyOption != null) {
            // Without available ticket types, only request them
            if (relationKeyOption.availableDataList.isEmpty()) {
                // The tariff is lowercased for the ticket-type request. The date is the order
                // date, or the current DateTime() when no date option exists.
                val provider = DefaultTicketingEfaNetworkProvider(efaBackend)
                val (availableDataList, errorResponse) = provider.requestTicketType(
                    product.tariff?.lowercase() ?: "",
                    dateTimeOption?.orderDateTime ?: DateTime(),
                    relationKeyOption.type
                )

                // An EFA error is handed back unchanged, and the option keeps its empty list.
                errorResponse?.let { return it }

                // A null list leaves availableDataList empty, so the next call takes this branch
                // and requests the types again.
                availableDataList?.let { relationKeyOption.availableDataList = it }

                // Returns without an error so the caller can let a ticket type be chosen before
                // details are fetched.
                return null
            }

            // actualData holds the ticket type chosen from availableDataList, and it is null until
            // a selection is made.
            val ticketDetails = relationKeyOption.actualData

            if (ticketDetails != null) {
                /*
                * We get the relationArea area number [relationKeyId] from/with ticketType details.
                * */
                val relationKeyId = ticketDetails.relationKeys?.first()?.id

                // Unlike the ticket-type request, the tariff is passed here without lowercasing,
                // and a missing ticket-type id becomes an empty string.
                val provider: TicketingEfaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
                val (ticketDetail, errorResponse) =
                    provider.requestTicketDetails(
                        product.tariff ?: "",
                        ticketDetails.id ?: "",
                        dateTimeOption?.orderDateTime ?: DateTime(),
                        relationKeyId
                    )

                // On an error none of the options below are touched.
                errorResponse?.let { return it }

                val eavCodeProductOption: EavCodeProductOption? =
                    product.getProductOption<EavCodeProductOption>()

                val extraTariffAreasProductOption: ExtraTariffAreasProductOption? =
                    product.getProductOption<ExtraTariffAreasProductOption>()

                val routeAreaOption: RouteAreasProductOption? =
                    product.getProductOption<RouteAreasProductOption>()

                val productNumberOption: ProductNumberProductOption? =
                    product.getProductOption<ProductNumberProductOption>()

                // The EAV code comes from the selected ticket type's properties, not from the
                // freshly fetched detail.
                eavCodeProductOption?.let {
                    if (relationKeyOption.actualData != null) {
                        it.actualData = relationKeyOption.actualData!!.properties.eavCode
                    }
                }

                // Only the ids of the first relation key's scope areas are kept. A null or empty
                // list leaves any earlier value in place.
                extraTariffAreasProductOption?.let {
                    val scopeAreas = ticketDetail?.relationKeys?.firstOrNull()?.scopeAreas
                    if (!scopeAreas.isNullOrEmpty()) it.actualData = scopeAreas.map { a -> a.id }
                }

                // Route areas are only overwritten when the fetched detail's first relation key
                // has at least one area.
                routeAreaOption?.let {
                    val areas = ticketDetail?.relationKeys?.firstOrNull()?.areas
                    if (!areas.isNullOrEmpty()) it.actualData = areas
                }

                // A detail without a productId sets an empty string rather than null.
                productNumberOption?.let {
                    if (ticketDetail != null) it.actualData = ticketDetail.properties.productId ?: ""
                }

                // Only when the tariff is not fixed we assign a priceLevelCode
                priceLevelCodeOption?.let {
                    // Precedence is priceLevelCode, then priceLevelPublished, then the detail's
                    // own priceLevel. For example, properties with priceLevelCode null and
                    // priceLevelPublished "P" give "P". A fixed option keeps its value.
                    if (!it.isFixed && ticketDetail != null) {
                        if (ticketDetail.properties?.priceLevelCode != null) {
                            it.actualData = ticketDetail.properties?.priceLevelCode
                        } else if (ticketDetail.properties?.priceLevelPublished != null) {
                            it.actualData = ticketDetail.properties?.priceLevelPublished
                        } else {
                            it.actualData = ticketDetail.priceLevel
                        }
                    }
                }

                val priceLevelOption =
                    product.getProductOption<PriceLevelProductionOption>()

                // When the product has no price-level option, no child product is set in this
                // branch.
                priceLevelOption?.let {
                    val priceLevel: PriceLevel? =
                        ticketDetail?.priceLevel?.let { level -> PriceLevel(level) }

                    // A non fixed price level takes the price level of the fetched ticket detail
                    if (!it.isFixed) {
                        it.actualData = priceLevel
                        // A fetched ticket detail without a price level leaves none to choose.
                        it.availablePriceLevels = listOfNotNull(priceLevel)
                    }

                    // actualData was non-null at the branch check above, and the child takes its
                    // id. A missing relation key gives an empty area number.
                    val ticketTypeId = relationKeyOption.actualData?.id

                    // This child product is what finishRelationIdProductOption reads next through
                    // areaNumber and efaId when the fall-through call below runs.
                    product.activeChildProduct = ChildProduct(
                        efaId = ticketTypeId!!,
                        areaNumber = relationKeyId ?: ""
                    )
                }

            } else {
                // A ticket-type list exists but nothing is selected yet, so the relation-area
                // completion runs on its own.
                return finishRelationIdProductOption(
                    product = product,
                    efaBackend = efaBackend,
                    dateTimeOption = dateTimeOption,
                    priceLevelCodeOption = priceLevelCodeOption
                )
            }
        }

        // Reached when there is no ticket-type option, and also after a selected ticket type was
        // processed above. In both cases the relation-area step runs and returns null at once if
        // the product has no relation-value option.
        return finishRelationIdProductOption(
            product = product,
            efaBackend = efaBackend,
            dateTimeOption = dateTimeOption,
            priceLevelCodeOption = priceLevelCodeOption
        )
    }

    /**
     * Fetches ticket details for the relation area of a direct purchase and fills the area,
     * product-number and price-level options from them. It ends by replacing activeChildProduct.
     * It needs a RelationIdValueProductionOption and otherwise succeeds without doing anything.
     */
    private suspend fun finishRelationIdProductOption(
        product: Product,
        efaBackend: EFA,
        dateTimeOption: DateTimeProductOption?,
        priceLevelCodeOption: PriceLevelCodeProductOption?
    ): TicketingError? {
        val relationIdValueProductOption: RelationIdValueProductionOption =
            product.getProductOption<RelationIdValueProductionOption>() ?: return null

        // The first relation key of the main ticket detail stored by setUpActiveChildProduct
        // serves as the second source for the area key.
        val relationDataId = product.mainTicketDetail?.relationKeys?.firstOrNull()?.id
        // An area number already on the child product wins, even an empty string, because only
        // null moves on to the fallbacks.
        var relationKey = product.activeChildProduct?.areaNumber
        if (relationKey == null) {
            // Without a child area, the main ticket's relation key is used, then the selected
            // relation area's id. For example, child null, main key "A" and selected "B" give "A".
            relationKey =
                if (relationDataId == null) relationIdValueProductOption.actualData?.id
                else relationDataId
        }

        val provider: TicketingEfaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend)

        // The child's EFA id, if present, takes precedence over the product's own id, so a ticket
        // type chosen earlier drives this request.
        val (ticketDetail, errorResponse) =
            provider.requestTicketDetails(
                product.tariff ?: "",
                product.activeChildProduct?.efaId ?: product.efaId,
                dateTimeOption?.orderDateTime ?: DateTime(),
                relationKey
            )

        errorResponse?.let { return it }

        // Complete a missing relation area name from the fetched relation keys
        ticketDetail?.let { fetchedData ->
            val relValueOptionName = relationIdValueProductOption.actualData?.name
            // The name lookup only runs when a relation area is selected and its name is null or
            // empty. The name is taken from the fetched relation key with the same id.
            relationIdValueProductOption.actualData?.id?.let {
                if (relValueOptionName.isNullOrEmpty()) {
                    val relationName =
                        fetchedData.relationKeys?.firstOrNull { key -> key.id == relationIdValueProductOption.actualData?.id }?.name
                    // A new RelationArea replaces the old one, keeping the id and adding the found
                    // name. When no key matches, the unnamed area stays.
                    if (relationName != null) relationIdValueProductOption.actualData = RelationArea(it, relationName)
                }
            }
        }

        val extraTariffAreasProductOption: ExtraTariffAreasProductOption? =
            product.getProductOption<ExtraTariffAreasProductOption>()

        // The fetched scope areas are preferred and the main ticket's are the fallback. The choice
        // is made by null, so a non-null fetched list is used even when the main ticket's is the
        // non-empty one.
        extraTariffAreasProductOption?.let {
            val scopeAreas = ticketDetail?.relationKeys?.firstOrNull()?.scopeAreas
            val mainTicketScopeAreas = product.mainTicketDetail?.relationKeys?.firstOrNull()?.scopeAreas
            if (!scopeAreas.isNullOrEmpty() || !mainTicketScopeAreas.isNullOrEmpty()) {
                it.actualData = (scopeAreas ?: mainTicketScopeAreas)?.map { a -> a.id }
            }
        }

        val routeAreaOption: RouteAreasProductOption? =
            product.getProductOption<RouteAreasProductOption>()

        // Unlike setUpExtraTariffItems, an existing route-area value is overwritten here whenever
        // the fetched detail has areas.
        routeAreaOption?.let {
            val areas = ticketDetail?.relationKeys?.firstOrNull()?.areas
            if (!areas.isNullOrEmpty()) it.actualData = areas
        }

        val productNumberOption: ProductNumberProductOption? =
            product.getProductOption<ProductNumberProductOption>()

        productNumberOption?.let {
            if (ticketDetail != null) it.actualData = ticketDetail.properties.productId ?: ""
        }

        // Same precedence as in setUpRelationIdProductOption: priceLevelCode, then
        // priceLevelPublished, then priceLevel, and only for a non-fixed option.
        priceLevelCodeOption?.let {
            if (!it.isFixed && ticketDetail != null) {
                if (ticketDetail.properties?.priceLevelCode != null) {
                    it.actualData = ticketDetail.properties?.priceLevelCode
                } else if (ticketDetail.properties?.priceLevelPublished != null) {
                    it.actualData = ticketDetail.properties?.priceLevelPublished
                } else {
                    it.actualData = ticketDetail.priceLevel
                }
            }
        }

        /*Sets the only "fixed" price level per product*/
        val priceLevelOption =
            product.getProductOption<PriceLevelProductionOption>()

        // As in setUpRelationIdProductOption, the child product is only replaced when the product
        // has a price-level option.
        priceLevelOption?.let {
            val priceLevel =
                if (ticketDetail != null && ticketDetail.priceLevel != null)
                    // Both the detail and its priceLevel are checked just above, so the assertion
                    // is reached only with a non-null level.
                    PriceLevel(ticketDetail.priceLevel!!)
                else null

            it.actualData = priceLevel
            // Without a ticket detail or its price level none is left to choose. This block does
            // not check isFixed, so a fixed option is overwritten too.
            it.availablePriceLevels = listOfNotNull(priceLevel)

            // The fetched detail's id becomes the child's EFA id, falling back to the product's id
            // when nothing was fetched.
            val childEfaId = ticketDetail?.id ?: product.efaId

            // Replaces any child set earlier in setUpRelationIdProductOption. The area number now
            // comes from the selected relation area rather than the ticket type's relation key, or
            // is empty when none is selected.
            product.activeChildProduct = ChildProduct(
                efaId = childEfaId,
                areaNumber = relationIdValueProductOption.actualData?.id ?: ""
            )
        }

        return null
    }

    /**
     * Completes extra tariff and route areas for a non-direct purchase. It uses a detail fetched
     * for the product's own EFA id and falls back to the main ticket detail. It does nothing
     * without a RelationIdValueProductionOption.
     */
    private suspend fun setUpExtraTariffItems(product: Product, efaBackend: EFA): TicketingError? {
        val relationIdValueProductOption: RelationIdValueProductionOption? =
            product.getProductOption<RelationIdValueProductionOption>()

        val dateTimeOption: DateTimeProductOption? =
            product.getProductOption<DateTimeProductOption>()

        if (relationIdValueProductOption == null) {
            return null
        }

        // The main ticket detail stored by a previous setUpActiveChildProduct provides the
        // fallback relation key and the fallback areas below.
        val relationKeyId = product.mainTicketDetail?.relationKeys?.firstOrNull()?.id

        // The area key sent is the child product's area number if a child exists, else the main
        // ticket's first relation key, else null.
        val provider: TicketingEfaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
        val (ticketDetail, errorResponse) =
            provider.requestTicketDetails(
                product.tariff ?: "",
                product.efaId,
                dateTimeOption?.orderDateTime ?: DateTime(),
                product.activeChildProduct?.areaNumber ?: relationKeyId
            )

        // An EFA error stops processing before any option changes.
        errorResponse?.let { return it }

        val extraTariffAreasProductOption: ExtraTariffAreasProductOption? =
            product.getProductOption<ExtraTariffAreasProductOption>()

        // Same fetched-first, main-ticket-second rule as in finishRelationIdProductOption,
        // choosing by null rather than by emptiness.
        extraTariffAreasProductOption?.let {
            val scopeAreas = ticketDetail?.relationKeys?.firstOrNull()?.scopeAreas
            val mainTicketScopeAreas = product.mainTicketDetail?.relationKeys?.firstOrNull()?.scopeAreas
            if (!scopeAreas.isNullOrEmpty() || !mainTicketScopeAreas.isNullOrEmpty()) {
                it.actualData = (scopeAreas ?: mainTicketScopeAreas)?.map { a -> a.id }
            }
        }

        val routeAreaOption: RouteAreasProductOption? =
            product.getProductOption<RouteAreasProductOption>()

        // Route areas are filled only while the option has no value yet, so areas set earlier
        // survive repeated validation.
        if (routeAreaOption != null && routeAreaOption.actualData == null) {
            val areas = ticketDetail?.relationKeys?.firstOrNull()?.areas
            val mainTicketAreas = product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas
            if (!areas.isNullOrEmpty() || !mainTicketAreas.isNullOrEmpty()) {
                // Fetched areas are preferred. The main ticket's areas apply only when the fetched
                // detail's first relation key has a null area list.
                routeAreaOption.actualData = areas ?: mainTicketAreas
            }
        }

        return null
    }

    /**
     * After options are chosen, fetches the final ticket detail and stores its gross price and the
     * detail on the child product and as mainTicketDetail. It does so for the ticket-type and the
     * relation-value variants, and only for direct purchases. When a product has both options,
     * both blocks run and the second overwrites the first's child and detail.
     */
    override suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA?,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?
    ): TicketingError? {
        val relationTicketTypeOption: RelationIdTicketTypeProductionOption? =
            product.getProductOption<RelationIdTicketTypeProductionOption>()

        val eavCodeOption: EavCodeProductOption? =
            product.getProductOption<EavCodeProductOption>()

        val priceLevelOption =
            product.getProductOption<PriceLevelProductionOption>()

        val dateTimeOption: DateTimeProductOption? =
            product.getProductOption<DateTimeProductOption>()

        if (relationTicketTypeOption != null && isDirectPurchase) {
            // The request uses the child product set during validation. Without one, the EFA id is
            // an empty string and the area key is null.
            val provider: TicketingEfaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
            val (ticketDetail, errorResponse) =
                provider.requestTicketDetails(
                    product.tariff ?: "",
                    product.activeChildProduct?.efaId ?: "",
                    dateTimeOption?.orderDateTime ?: DateTime(),
                    product.activeChildProduct?.areaNumber
                )

            // An error returns before the EAV code, price check or child product are changed.
            errorResponse?.let { return it }
            val selectedRelationTicket = relationTicketTypeOption.actualData
            // The EAV code is refreshed from the selected ticket type, so a code set by
            // validateProduct is confirmed from the same source.
            eavCodeOption?.let {
                selectedRelationTicket?.let { ticketSelected ->
                    it.actualData = ticketSelected.properties.eavCode
                }
            }

            // The fetched price level is wrapped so it can be compared with the option's fixed
            // value below.
            val priceLevel: PriceLevel? =
                if (ticketDetail?.priceLevel != null)
                    PriceLevel(ticketDetail.priceLevel!!)
                else null

            // Only a fixed price-level option is checked. For example, a fixed option holding
            // level "2" with a fetched detail at level "1" returns NotValidCombination, as does a
            // fetched detail with no level at all.
            if (priceLevelOption != null && priceLevelOption.isFixed) {
                // Don't continue with the flow if priceLevel is fixed but priceDetail fetched don't match the same priceLevel
                if (priceLevelOption.actualData != priceLevel) {
                    return TicketingError(TicketingErrorCodes.NotValidCombination.code, "")
                }
            }

            // copy is applied only to an existing child, so without one activeChildProduct stays
            // null here. A missing detail gives a price of 0.0.
            val currentChildProduct = product.activeChildProduct?.copy(
                price = Price(ticketDetail?.priceBrutto ?: 0.0),
                name = product.name,
                ticketDetail = ticketDetail
            )
            product.activeChildProduct = currentChildProduct
            // The stored main ticket detail is what finishRelationIdProductOption and
            // setUpExtraTariffItems fall back to for relation keys and areas.
            product.mainTicketDetail = ticketDetail?.copy()
        }

        // products without relationKeyOption
        val relationIdValueProductOption: RelationIdValueProductionOption? =
            product.getProductOption<RelationIdValueProductionOption>()

        // Here no area key is passed to the detail request. The area is instead written onto the
        // child from the selected relation area.
        if (relationIdValueProductOption != null && isDirectPurchase) {
            val provider: TicketingEfaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend!!)
            val (ticketDetail, errorResponse) =
                provider.requestTicketDetails(
                    product.tariff ?: "",
                    product.activeChildProduct?.efaId ?: product.efaId,
                    dateTimeOption?.orderDateTime ?: DateTime()
                )

            errorResponse?.let { return it }

            // Unlike the ticket-type block, a missing child product is created from the product's
            // own id and name.
            var currentChildProduct = product.activeChildProduct ?: ChildProduct(
                efaId = product.efaId,
                name = product.name
            )

            // The area number is the selected relation area's id, or an empty string when nothing
            // is selected.
            currentChildProduct = currentChildProduct.copy(
                price = Price(ticketDetail?.priceBrutto ?: 0.0),
                name = product.name,
                ticketDetail = ticketDetail,
                areaNumber = relationIdValueProductOption.actualData?.id.orEmpty()
            )

            product.activeChildProduct = currentChildProduct
            // Stored without copying, unlike the ticket-type block, which stores a copy of the
            // detail.
            product.mainTicketDetail = ticketDetail
        }

        // Only needed when more than one credit is selected
        if (product.activeChildProduct != null && product.totalCredit > 1) {
            // efaBackend is asserted here as well, so a multi-credit product needs a backend even
            // when neither block above ran.
            checkAndAdjustAvailableCredit(product, efaBackend!!, shopBackend, loginParameters, shoppingCart)
        }

        return null
    }

    /**
     * Configurable options for this tariff are just the custom options. No option is generated
     * that is specific to the configurable list.
     */
    override fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): List<ProductOption> {
        val productOptionsList = mutableListOf<ProductOption>()

        val customProductOptions = this.generateCustomProductOptions(blueprintObject, blueprintListObject, isExternal)
        productOptionsList.addAll(customProductOptions)

        return productOptionsList
    }

    /**
     * Turns the blueprint's keys into product options. Options are appended in a fixed order:
     * relation, price level, origin stop, valid-from date, EAV code, product number, route areas,
     * extra tariff areas, price-level code, then ticket holder. Keys may be spelled with an upper-
     * or lower-case first letter where both are read. The variables hidden and values are reused
     * across sections, so each section sets them before use.
     */
    override fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): List<ProductOption> {

        val productOptionsList = mutableListOf<ProductOption>()

        var relationKeyValue: String? = null
        var relationKeyTicketType: String? = null
        var hidden = false
        var values: JsonArray? = null

        // RelationId is read as an object whose Type selects the option kind, TicketType names the
        // ticket-type group, Hidden sets fixedness and Values lists the areas.
        val listContainsKey = blueprintListObject.containsKey("RelationId")
        if (listContainsKey) {
            val element = blueprintListObject["RelationId"] as JsonObject?
            relationKeyValue = (element?.get("Type") ?: element?.get("type"))?.jsonPrimitive?.content
            relationKeyTicketType = (element?.get("TicketType") ?: element?.get("tickettype"))?.jsonPrimitive?.content

            hidden = (element?.get("Hidden") ?: element?.get("hidden"))?.jsonPrimitive?.boolean
                ?: false

            values = (element?.get("Values") ?: element?.get("values")) as JsonArray?
        }

        // A Type of "tickettype" creates the ticket-type option that validateProduct later fills
        // from EFA. Hidden false gives isFixed true, and a missing TicketType gives an empty type
        // string.
        if (listContainsKey && relationKeyValue == "tickettype") {
            productOptionsList.add(
                RelationIdTicketTypeProductionOption(
                    isFixed = !hidden,
                    type = relationKeyTicketType ?: ""
                )
            )
        } else if (listContainsKey && relationKeyValue == "value") {
            // Collect the relation areas from the values
            val listValue = mutableListOf<RelationArea>()
            // Each object in Values becomes a RelationArea with a Value id, or empty when absent,
            // and an optional Name. Entries that are not objects are skipped.
            values?.map {
                if (it is JsonObject) {
                    val relationValue = it["Value"]?.jsonPrimitive?.content
                    val relationName = it["Name"]?.jsonPrimitive?.content
                    listValue.add(RelationArea(relationValue ?: "", relationName))
                }
            }
            // The first listed area is preselected. With no usable values, actualData is null.
            productOptionsList.add(RelationIdValueProductionOption(availableDataList = listValue, isFixed = !hidden, actualData = listValue.firstOrNull()))
        }

        // A PriceLevel key creates the option unless its object has Hidden true. For example,
        // {"Hidden":true} adds nothing, while a null or non-object value adds an option with an
        // empty level list.
        var fixPriceLevel = false
        val priceLevel = blueprintListObject["PriceLevel"]
        if (priceLevel != null) {
            fixPriceLevel = (priceLevel as? JsonObject)?.get("Hidden")?.jsonPrimitive?.boolean ?: false
            if (!fixPriceLevel) {
                productOptionsList.add(PriceLevelProductionOption(availablePriceLevels = arrayListOf()))
            }
        }

        // For OriginStop, a JSON null adds a plain start-stop option.
        var fixOrigin = false
        if (blueprintListObject.containsKey("OriginStop")) {
            if (blueprintListObject["OriginStop"] is JsonNull) {
                productOptionsList.add(StartStopProductOption())
            } else {
                val originStopObject = blueprintListObject["OriginStop"] as JsonObject?
                fixOrigin = originStopObject?.get("Hidden")?.jsonPrimitive?.boolean ?: false

                // An origin object adds an option only when it contains Hidden set to false. An
                // object without a Hidden key, or with Hidden true, adds nothing.
                if (originStopObject == null || (originStopObject.containsKey( "Hidden") && !fixOrigin)) {
                    val startStopProductOption = StartStopProductOption()

                    //Retrieve the Filter information
                    val filter = originStopObject?.get("Filter") as JsonObject?

                    //Add Filter information to StartStopProductOption
                    filter?.let { startStopProductOption.filter = filter.toStringMap() }

                    productOptionsList.add(startStopProductOption)
                }
            }
        }

        // ValidFrom must be a JSON object when present. Its Type picks the date picker kind and
        // its PreSale limits how far ahead a date may be chosen.
        if (blueprintListObject.containsKey("ValidFrom")) {
            val validFrom = blueprintListObject["ValidFrom"] as JsonObject

            var preSaleDays: Int? = null
            if (validFrom.containsKey( "PreSale")) {
                // The presale value is read as a count with every "d" removed, so "14d" gives 14.
                // Text that still is not a number gives null and no upper bound.
                preSaleDays = validFrom["PreSale"]!!.jsonPrimitive.content.replace("d", "").toIntOrNull()
            }

            var type: String? = null
            if (validFrom.containsKey( "Type")) {
                type = validFrom["Type"]!!.jsonPrimitive.content
            }

            // For "date", the picker fixes the time at midnight. For internal products, the
            // earliest date is now and the latest is now plus the presale count. External products
            // get no bounds.
            val dateTimeProductPrimitive: DateTimeProductOption = if (type == "date") {
                val dateTimeStartFixed = DateTime(hour = 0, minute = 0)
                val dateTimeStopFixed = if (!isExternal) DateTime() else null

                val dateTimePreSaleSpinner = if (preSaleDays != null && !isExternal) DateTime().add(preSaleDays) else null

                DateTimeProductOption.createFixedTime(fixedTime = dateTimeStartFixed, earliestDate = dateTimeStopFixed, latestDate = dateTimePreSaleSpinner)
            } else if (type == "month") {
                val dateTimeStartFixed = DateTime(hour = 0, minute = 0)
                val dateTimeStopFixed = if (!isExternal) DateTime() else null

                val dateTimePreSaleSpinner = if (preSaleDays != null && !isExternal) DateTime().add(preSaleDays) else null
                DateTimeProductOption.createMonthAndYear(fixedTime = dateTimeStartFixed, earliestDate = dateTimeStopFixed, latestDate = dateTimePreSaleSpinner)
            } else {
                // Any other or missing type gives a date-and-time picker whose earliest value is
                // now for internal products. There is no fixed time.
                val dateTimeStartFixed = if (!isExternal) DateTime() else null //valid from

                val dateTimePreSaleSpinner = if (preSaleDays != null && !isExternal) DateTime().add(preSaleDays) else null

                DateTimeProductOption.createDateAndTime(earliestDate = dateTimeStartFixed, latestDate = dateTimePreSaleSpinner)
            }

            productOptionsList.add(dateTimeProductPrimitive)
        }

        val eavCode = blueprintListObject["EavCode"]
        // An object takes its value from the first Values entry's Value, and the option is enabled
        // only when that exists. For example, {"Values":[{"Value":"X"}]} gives an enabled option
        // preset to "X" with isFixed true.
        if (eavCode is JsonObject) {
            hidden = (eavCode["Hidden"] ?: eavCode["hidden"])?.jsonPrimitive?.boolean ?: false
            values = eavCode["Values"] as? JsonArray
            val codeRequest = values?.firstOrNull()
            val eavCodeProductOption = (codeRequest as? JsonObject)?.get("Value")?.jsonPrimitive?.content
            productOptionsList.add(EavCodeProductOption(isEnabled = (eavCodeProductOption != null), isFixed = !hidden, actualData = eavCodeProductOption, initialData = eavCodeProductOption))
        } else if (eavCode is JsonNull) {
            productOptionsList.add(EavCodeProductOption(isFixed = false))
        } else if (eavCode is JsonPrimitive){
            val eavCodeProductOption = eavCode.jsonPrimitive.content
            productOptionsList.add(EavCodeProductOption(isEnabled = true, isFixed = false, actualData = eavCodeProductOption, initialData = eavCodeProductOption))
        }

        val productNumber = blueprintListObject["ProductNumber"]
        // Same object, null and primitive handling as EavCode, applied to the product number.
        if (productNumber is JsonObject) {
            hidden = (productNumber["Hidden"] ?: productNumber["hidden"])?.jsonPrimitive?.boolean ?: false
            values = productNumber["Values"] as? JsonArray
            val productNumberRequest = values?.firstOrNull()
            val productNumberValue = (productNumberRequest as? JsonObject)?.get("Value")?.jsonPrimitive?.content
            productOptionsList.add(ProductNumberProductOption(isEnabled = (productNumberValue != null), isFixed = !hidden, actualData = productNumberValue, initialData = productNumberValue))
        } else if (productNumber is JsonNull) {
            productOptionsList.add(ProductNumberProductOption(isFixed = false))
        } else if (productNumber is JsonPrimitive){
            val productNumberValue = productNumber.jsonPrimitive.content
            productOptionsList.add(ProductNumberProductOption(isEnabled = true, isFixed = false, actualData = productNumberValue, initialData = productNumberValue))
        }

        // Route areas and extra tariff areas start empty and are filled from EFA ticket details
        // during validation. Only the key's presence matters.
        if (blueprintListObject.containsKey("RouteAreas")) {
            productOptionsList.add(RouteAreasProductOption(isFixed = false))
        }

        if (blueprintListObject.containsKey("ExtraTariffArea")) {
            productOptionsList.add(ExtraTariffAreasProductOption(isFixed = false))
        }

        val priceLevelCode = blueprintListObject["PriceLevelCode"]
        // Same object, null and primitive handling as EavCode. This is the starting value that
        // validation may replace for non-fixed options.
        if (priceLevelCode is JsonObject) {
            hidden = (priceLevelCode["Hidden"] ?: priceLevelCode["hidden"])?.jsonPrimitive?.boolean ?: false
            values = priceLevelCode["Values"] as? JsonArray
            val priceLevelCodeRequest = values?.firstOrNull()
            val priceLevelCodeValue = (priceLevelCodeRequest as? JsonObject)?.get("Value")?.jsonPrimitive?.content

            productOptionsList.add(PriceLevelCodeProductOption(isEnabled = (priceLevelCodeValue != null), isFixed = !hidden, actualData = priceLevelCodeValue, initialData = priceLevelCodeValue))
        } else if (priceLevelCode is JsonNull) {
            productOptionsList.add(PriceLevelCodeProductOption(isFixed = false))
        } else if (priceLevelCode is JsonPrimitive){
            val priceLevelCodeValue = priceLevelCode.jsonPrimitive.content
            productOptionsList.add(PriceLevelCodeProductOption(isEnabled = true, isFixed = false, actualData = priceLevelCodeValue, initialData = priceLevelCodeValue))
        }

        if (blueprintListObject.containsKey("TicketHolder")) {
            val ticketHolderObject = blueprintListObject["TicketHolder"]
            // For an object, Hidden true disables the option and a missing NumberOfPassengers
            // defaults to one holder. Attributes must be an array of primitives, read as strings.
            if (ticketHolderObject is JsonObject){
                val hiddenHolder = (ticketHolderObject["Hidden"] ?: ticketHolderObject["hidden"])?.jsonPrimitive?.boolean ?: false

                var maxHolders = ticketHolderObject["NumberOfPassengers"]?.jsonPrimitive?.int
                if (maxHolders == null) maxHolders = 1

                val reqAttributes = ticketHolderObject["Attributes"] as JsonArray?
                val reqPrefillAttributes = reqAttributes?.map { it.jsonPrimitive.content }?.toList()

                productOptionsList.add(PassengerInfoProductOption(isEnabled = !hiddenHolder, numberOfPassengers = maxHolders, attributes = reqPrefillAttributes))
            } else {
                // A non-object TicketHolder value, including JSON null, adds a default option.
                productOptionsList.add(PassengerInfoProductOption())
            }
        }

        return productOptionsList
    }

    /**
     * Finds the product of this tariff with the form's EFA id. If none matches, it retries with
     * the part before the first "-". For example, "ABC-3" falls back to "ABC", and an id without
     * "-" is looked up twice unchanged. An empty id returns null.
     */
    override fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product? {
        val efaId = productDataForm.efaId
        if (efaId.isNotEmpty()) {
            val originalProduct = productList.firstOrNull { it.efaId == efaId && it.tariff.equals(tariffKey, ignoreCase = true) }
            if (originalProduct == null) {
                // Fall back to the part of the efa id before the first "-"
                val splitEfaId = efaId.split("-")
                return productList.firstOrNull { it.efaId == splitEfaId.first() && it.tariff.equals(tariffKey, ignoreCase = true) }
            }
            return originalProduct
        }
        return null
    }

    /**
     * Rebuilds a purchasable product from a submitted data form. It matches the original product,
     * checks its area restriction and checks that every option has form data. It then copies each
     * option with the form's values locked in and attaches a child product built from the form.
     * The first failed check returns a null product with its error.
     */
    override suspend fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        productDescriptions: Map<String, ProductDescription>,
        efa: EFA
    ): Pair<Product?, TicketingError?> {

        //Get a matching product
        //fetch product detail from backend and product info data
        val originalProduct = getOriginalProduct(productDataForm, originalTripResultsProductList, false)
            ?: return Pair(null, TicketingError.productDataFormError(ProductDataFormErrorCodes.NoMatchingProduct.code, "There isn't a matching product"))

        // A product without an area restriction accepts any form. Otherwise the form must name the
        // same restriction, ignoring case.
        if (originalProduct.areaRestriction != null && !originalProduct.areaRestriction.equals(productDataForm.areaRestriction, ignoreCase = true)) {
            return Pair(null, TicketingError.productDataFormError(ProductDataFormErrorCodes.AreaRestrictionNotMet.code, "The area restriction of the data form does not match the product's restriction"))
        }

        // Only the detail is taken from the EFA result. Its error part is ignored, so a failed
        // request just leaves the detail null and the price-level code's initial data null.
        val provider: TicketingEfaNetworkProvider = DefaultTicketingEfaNetworkProvider(efa)

        //From the product we can know more information about the ticketingEngine and ticket details
        val (ticketDetail) =
            provider.requestTicketDetails(
                originalProduct.tariff ?: "",
                productDataForm.efaId,
                ISO8601Formatter.parse(productDataForm.validFrom) ?: DateTime(),
                productDataForm.areaNumber
            )

        val availableProductOptions = mutableListOf<ProductOption>()
        // The original product's option objects are read here, and each kept option is added as a
        // copy with new values.
        val originalProductOptions = originalProduct.allProductOptions()

        // Child-product data is checked before any option, and its error is returned as is.
        hasRequiredChildProductData(productDataForm, originalProductOptions)?.let {
            return Pair(null, it)
        }

        // check for each productOption if productDataForm has data
        for (prOption in originalProductOptions) {
            // The first option without matching form data ends validation with that option's
            // error.
            val (productOptionHasData, productOptionError) = hasRequiredProductOptionData(prOption, productDataForm)
            if (!productOptionHasData) return Pair(null, productOptionError)

            // The date is pinned by setting the earliest, latest, actual and initial values all to
            // validFrom and marking the option fixed.
            if (prOption is DateTimeProductOption) {
                val validFrom = ISO8601Formatter.parse(productDataForm.validFrom)
                availableProductOptions.add(
                    prOption.copy(actualData = validFrom, initialData = validFrom, type = prOption.type, isFixed = true,
                        earliestDate = validFrom, latestDate = validFrom)
                )
            } else if (prOption is PriceLevelCodeProductOption) {
                // Only the initial price-level code comes from the fetched detail. The current
                // value is left as the original product had it.
                availableProductOptions.add(
                    prOption.copy(initialData = ticketDetail?.properties?.priceLevelCode)
                )
            } else if (prOption is PriceLevelProductionOption) {
                // The form's price level becomes the only selectable level as well as the current
                // and initial value.
                val priceLevel = PriceLevel(productDataForm.priceLevel)
                availableProductOptions.add(
                    prOption.copy(actualData = priceLevel, initialData = priceLevel, availablePriceLevels = listOf(PriceLevel(productDataForm.priceLevel)), isEnabled = true)
                )
            } else if (prOption is RelationIdValueProductionOption) {
                // Only the form's first relation key is used. A missing id or name becomes an
                // empty string, and that area is the sole choice.
                val relationArea = RelationArea(productDataForm.relationKeys.firstOrNull()?.id ?: "", productDataForm.relationKeys.firstOrNull()?.name ?: "")
                availableProductOptions.add(
                    prOption.copy(initialData = relationArea, actualData = relationArea, availableDataList = listOf(relationArea), isEnabled = true)
                )
            } else if (prOption is StartStopProductOption) {
                availableProductOptions.add(
                    prOption.copy(actualData = productDataForm.originStop, initialData = productDataForm.originStop, isFixed = true)
                )
            } else if (prOption is ExtraTariffAreasProductOption) {
                availableProductOptions.add(
                    prOption.copy(isEnabled = false)
                )
            } else if (prOption is RouteAreasProductOption) {
                val availableAreas = productDataForm.relationKeys.firstOrNull()?.areas

                availableProductOptions.add(
                    prOption.copy(isEnabled = false, initialData = availableAreas)
                )
            } else if (prOption is EavCodeProductOption) {
                availableProductOptions.add(
                    prOption.copy(actualData = productDataForm.eavCode, initialData = productDataForm.eavCode, isEnabled = true)
                )
            } else if (prOption is ProductNumberProductOption) {
                availableProductOptions.add(
                    prOption.copy(actualData = productDataForm.productNumber, initialData = productDataForm.productNumber, isEnabled = true)
                )
            } else if (prOption is AuthorizationPermissionProductionOption) {
                availableProductOptions.add(prOption.copy())
            } else if (prOption is PassengerInfoProductOption){
                availableProductOptions.add(prOption.copy())
            }
        }

        // The child product carries the form's price, price level, area and passenger data. Its
        // name falls back to the original product's when the form's ticket name is null or empty.
        val extraTariffProductOption = ChildProduct(
            efaId = productDataForm.efaId,
            name = if (productDataForm.ticketName.isNullOrEmpty()) originalProduct.name else productDataForm.ticketName!!,
            description = originalProduct.description,
            shortDescription = originalProduct.shortDescription,
            areaNumber = productDataForm.areaNumber,
            priceLevels = listOf(PriceLevel(productDataForm.priceLevel)),
            passengerCount = productDataForm.passengerCount,
            useQuota = productDataForm.useQuota,
            price = Price(productDataForm.price)
        )

        // All options are moved into customRequiredOptions and the other option lists are emptied,
        // so only the locked copies remain visible.
        return Pair(
            originalProduct.copy(
                customRequiredOptions = availableProductOptions,
                configurableOptions = emptyList(),
                customOptionalOptions = emptyList(),
                activeChildProduct = extraTariffProductOption
            ),
            null
        )
    }

    /**
     * Builds a product for using a credit ticket. It matches the original product by the ticket
     * class and locks price level, area, codes and route areas to the stored ticket values, while
     * leaving the validity date free to choose.
     */
    override fun validateCreditMyTicketForProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>
    ): Pair<Product?, TicketingError?> {
        if (creditTicket.ticketId.isEmpty()){
            return Pair(null, TicketingError.productDataFormError(ProductDataFormErrorCodes.NotValidEfaId.code, "Efa id is not valid"))
        }

        // The match uses the credit ticket's ticketClass against the product's EFA id, while the
        // child product below uses its ticketId.
        val originalProduct = originalProductList.firstOrNull { it.efaId == creditTicket.ticketClass && it.tariff.equals(tariffKey, ignoreCase = true) }
            ?: return Pair(null, TicketingError.productDataFormError(ProductDataFormErrorCodes.NoMatchingProduct.code, "There isn't a matching product"))

        // Per-ticket values such as area, EAV code, product number and route areas come from the
        // first purchased ticket only.
        val firstCreditTicket = creditTicket.purchasedMyTickets.first()

        val availableProductOptions = mutableListOf<ProductOption>()
        for (productOption in originalProduct.allProductOptions()) {
            // The date option becomes an unbounded, non-fixed date-and-time picker so a new
            // validity start can be picked.
            if (productOption is DateTimeProductOption) {
                availableProductOptions.add(
                    productOption.copy(type = DateTimeProductOption.Type.DATE_TIME, isFixed = false, earliestDate = null, latestDate = null)
                )
            } else if (productOption is PriceLevelProductionOption) {
                val lockedPriceLevel = PriceLevel(creditTicket.priceLevel)
                availableProductOptions.add(
                    productOption.copy(availablePriceLevels = listOf(lockedPriceLevel), actualData = lockedPriceLevel, initialData = lockedPriceLevel, isEnabled = true)
                )
            } else if (productOption is PriceLevelCodeProductOption) {
                availableProductOptions.add(
                    productOption.copy(actualData = creditTicket.priceLevel, initialData = creditTicket.priceLevel)
                )
            } else if (productOption is RelationIdValueProductionOption) {
                availableProductOptions.add(
                    productOption.copy(
                        initialData = RelationArea(firstCreditTicket.areaNumber, firstCreditTicket.areaName),
                        actualData = RelationArea(firstCreditTicket.areaNumber, firstCreditTicket.areaName),
                        isEnabled = true
                    )
                )
            } else if (productOption is RelationIdTicketTypeProductionOption) {
                availableProductOptions.add(
                    productOption.copy()
                )
            } else if (productOption is RouteAreasProductOption) {
                // Route areas are preset from the stored ticket but disabled.
                availableProductOptions.add(
                    productOption.copy(isEnabled = false, isFixed = false, actualData = firstCreditTicket.routeAreas, initialData = firstCreditTicket.routeAreas)
                )
            } else if (productOption is ExtraTariffAreasProductOption) {
                // Extra tariff areas are not carried over
            } else if (productOption is EavCodeProductOption) {
                availableProductOptions.add(
                    productOption.copy(actualData = firstCreditTicket.eavCode, initialData = firstCreditTicket.eavCode, isEnabled = true)
                )
            } else if (productOption is ProductNumberProductOption) {
                availableProductOptions.add(
                    productOption.copy(actualData = firstCreditTicket.productNumber, initialData = firstCreditTicket.productNumber, isEnabled = true)
                )
            } else if (productOption is PassengerInfoProductOption) {
                availableProductOptions.add(
                    productOption.copy()
                )
            }
        }

        // The child name falls back to the original product's when the stored ticket name is
        // empty.
        val childProduct = ChildProduct(
            efaId = creditTicket.ticketId,
            name = if (firstCreditTicket.ticketName.isEmpty()) originalProduct.name else firstCreditTicket.ticketName,
            description = originalProduct.description,
            shortDescription = originalProduct.shortDescription,
            areaNumber = firstCreditTicket.areaNumber,
            priceLevels = listOf(PriceLevel(creditTicket.priceLevel))
        )

        val extraTariffProduct = originalProduct.copy(
            customRequiredOptions = availableProductOptions,
            configurableOptions = emptyList(),
            customOptionalOptions = emptyList(),
            activeChildProduct = childProduct
        )
        return Pair(extraTariffProduct, null)
    }

    /**
     * Builds a product to buy an earlier ticket again. Most options are copied as they are, while
     * the ticket-type list is reloaded from EFA and the stored ticket's choices are restored where
     * it is a PurchasedMyTicket. The original activeChildProduct is kept by the copy. No error is
     * ever returned.
     */
    override suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, TicketingError?> {
        // The product is matched by the ticket's ticketClass, as in the credit path.
        val originalProduct = originalProductList.firstOrNull { it.efaId == myTicket.ticketClass && it.tariff.equals(tariffKey, ignoreCase = true) }
            ?: return Pair(null, TicketingError.productDataFormError(ProductDataFormErrorCodes.NoMatchingProduct.code, "There isn't a matching product"))

        val availableProductOptions = mutableListOf<ProductOption>()
        for (productOption in originalProduct.allProductOptions()) {
            if (productOption is DateTimeProductOption){
                availableProductOptions.add(
                    productOption.copy()
                )
            } else if (productOption is PriceLevelProductionOption) {
                // The stored price level becomes the only selectable level and the current one.
                val selectedPriceLevel = PriceLevel(myTicket.priceLevel)
                availableProductOptions.add(
                    productOption.copy(availablePriceLevels = listOf(PriceLevel(myTicket.priceLevel)), actualData = selectedPriceLevel)
                )
            } else if (productOption is RelationIdTicketTypeProductionOption){
                // The original option is copied before its lists are replaced, so the product
                // passed in keeps its own ticket-type list.
                val ticketTypeOption = productOption.copy()
                val provider = DefaultTicketingEfaNetworkProvider(efaBackend)
                // Ticket types are requested for the current time. An error from this request is
                // discarded, so the option keeps the copied list and selection.
                val (availableDataList, _) = provider.requestTicketType(
                    myTicket.tariff.lowercase(),
                    DateTime(),
                    ticketTypeOption.type
                )

                availableDataList?.let {
                    ticketTypeOption.availableDataList = it
                    if (myTicket is PurchasedMyTicket) {
                        // For a purchased ticket, the type whose first relation key id equals the
                        // stored area number is selected. No match gives null.
                        ticketTypeOption.actualData = availableDataList.find { tickets -> tickets.relationKeys?.firstOrNull()?.id == myTicket.areaNumber }
                    }
                }

                availableProductOptions.add(ticketTypeOption)
            }else if (productOption is RelationIdValueProductionOption){
                // The available areas shrink to the option's current selection, so that area is
                // the only choice.
                availableProductOptions.add(
                    productOption.copy(availableDataList = listOf(productOption.actualData!!))
                )
            }else if (productOption is EavCodeProductOption){
                availableProductOptions.add(
                    productOption.copy()
                )
            }else if (productOption is RouteAreasProductOption){
                availableProductOptions.add(
                    productOption.copy()
                )
            }else if (productOption is PassengerInfoProductOption){
                availableProductOptions.add(
                    productOption.copy()
                )
            }else if (productOption is ProductNumberProductOption){
                availableProductOptions.add(
                    productOption.copy()
                )
            }else if (productOption is StartStopProductOption){
                // Only a PurchasedMyTicket supplies the origin stop. Other tickets get a stop with
                // an empty id and name.
                availableProductOptions.add(
                    productOption.copy(
                        actualData = TicketStop(
                            id = if (myTicket is PurchasedMyTicket) myTicket.origin else "",
                            name = if (myTicket is PurchasedMyTicket) myTicket.originName else "")
                    )
                )
            }else if (productOption is PassengerCountProductOption){
                // The passenger count is the last digit of the ticket id
                val passengerCount = if (myTicket is PurchasedMyTicket){
                    // Subtracting the character '0' turns the final character into a number. For
                    // example, an id ending in "2" gives 2.
                    myTicket.ticketId[myTicket.ticketId.length - 1] - '0'
                } else null

                availableProductOptions.add(
                    productOption.copy(actualData = passengerCount)
                )
            }
        }

        // Extra tariff area, price-level code and authorization options are not copied and so are
        // missing from the repurchase product.
        val extraTariffProduct = originalProduct.copy(
            customRequiredOptions = availableProductOptions,
            configurableOptions = emptyList(),
            customOptionalOptions = emptyList()
        )
        return Pair(extraTariffProduct, null)
    }

    /**
     * Checks whether the form holds the data an option needs. Only date, price-level and
     * ticket-type options have requirements, and every other option passes with no error.
     */
    override fun hasRequiredProductOptionData(
        prOption: ProductOption,
        productDataForm: ProductDataForm
    ): Pair<Boolean, TicketingError?> {
        if (prOption is DateTimeProductOption) {
            val hasData = productDataForm.validFrom.isNotEmpty()
            return Pair(hasData, if (!hasData) TicketingError.productDataFormError(ProductDataFormErrorCodes.EmptyValidFromDate.code, "ValidFrom date is empty") else null)
        } else if (prOption is PriceLevelProductionOption) {
            val hasData = productDataForm.priceLevel.isNotEmpty()
            return Pair(hasData, if (!hasData) TicketingError.productDataFormError(ProductDataFormErrorCodes.EmptyPriceLevel.code, "PriceLevel is empty") else null)
        } else if (prOption is RelationIdTicketTypeProductionOption) {
            // A ticket-type option needs the form's first relation key to exist and list at least
            // one area. No keys, or keys with null or empty areas, fail with EmptyRelationArea.
            val hasData = productDataForm.relationKeys.firstOrNull()?.areas?.isNotEmpty() ?: false
            return Pair(hasData, if (!hasData) TicketingError.productDataFormError(ProductDataFormErrorCodes.EmptyRelationArea.code, "RelationArea is empty") else null)
        }

        return Pair(true, null)
    }

}
