/*
 * Provides the shared validation and credit logic for tariff-specific validators, with subclasses
 * supplying the tariff key, product matching and option generation. checkPermissions fetches
 * ticket entitlements from the personalization backend, then either checks the user's stored
 * authorization choice or picks one. checkAndAdjustAvailableCredit fetches quota or
 * purchased-ticket data from the shop backend and builds a map of remaining units. It passes that
 * map to checkMultiUnitCredits or checkMultiTripCredits, which subtract what the shopping cart
 * will consume and write remainingQuota, price and quotaPurchaseInfo onto
 * product.activeChildProduct, so that child must already be set. validateProductDataForm turns a
 * user-supplied data form into a product copy whose options are rebuilt one by one by
 * generateProductOptionFromDataForm.
 */
package net.belteria.ticketing.validator

import kotlinx.serialization.json.JsonObject
import net.belteria.common.logger.Logging
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.efa.model.EFA
import net.belteria.ticketing.AreaChoiceProductOption
import net.belteria.ticketing.AuthorizationPermissionProductionOption
import net.belteria.ticketing.ChildProduct
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.DeliveryTypeProductOption
import net.belteria.ticketing.EndStopProductOption
import net.belteria.ticketing.LicensePlateProductOption
import net.belteria.ticketing.MunicipalityProductOption
import net.belteria.ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.ParkingPlaceProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.PassengerTypeProductOption
import net.belteria.ticketing.Price
import net.belteria.ticketing.PriceLevel
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductDescription
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.ProductOption
import net.belteria.ticketing.QuotaPurchaseInfo
import net.belteria.ticketing.RelationIdValueProductionOption
import net.belteria.ticketing.RequiredTicketClassProductOption
import net.belteria.ticketing.RequiredTicketNumberProductOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.TargetZoneNameProductOption
import net.belteria.ticketing.blueprint.ParentProductBlueprint
import net.belteria.ticketing.data.LoginParameters
import net.belteria.ticketing.data.ProductDataForm
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.personalization.TicketEntitlement
import net.belteria.ticketing.data.shop.CreditMyTicket
import net.belteria.ticketing.data.shop.MyTicket
import net.belteria.ticketing.data.shop.OrderResultTicket
import net.belteria.ticketing.data.shop.ShoppingCart
import net.belteria.ticketing.error.ProductDataFormErrorCodes
import net.belteria.ticketing.error.productDataFormError
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultPersonalizationNetworkProvider
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.provider.network.TicketingEfaNetworkProvider
import net.belteria.ticketing.blueprint.DocumentType
import kotlin.math.ceil

/**
 * A Tariff-specific implementation of this class should implement
 * functionality that requires custom implementation for its specific tariff.
 */
abstract class TariffValidator {
    /**
     * Lazy delegation delays reading tariffKey until the first log call, after the subclass is
     * fully constructed. An eager initializer in this base class would run before the subclass's
     * property initializers. The tariffKey-based name is used only when simpleName is null, as it
     * is for anonymous classes.
     */
    protected val logger by lazy { Logging.logger(this::class.simpleName ?: tariffKey + "TariffValidator") }

    /**
     * Besides naming the logger, this key is compared case-insensitively with Product.tariff when
     * validateCreditMyTicketForProduct looks for a product by ticket class.
     */
    abstract val tariffKey: String

    /**
     * Here we make any validations for the product and its options.
     *
     */
    abstract suspend fun validateProduct(
        product: Product,
        isDirectPurchase: Boolean,
        personalizationBackend: PersonalizationBackend? = null,
        efaBackend: EFA? = null,
        loginParameters: LoginParameters?
    ): TicketingError?

    /**
     * This method validates the permissions that have been granted to the user.
     *
     * If there isn't an AuthorizationPermissionProductionOption nothing is checked.
     * If the option doesn't have an actual data yet:
     * - The option is set to the first valid and approved entitlement (filtered by document type if known)
     * - If there are no valid entitlements at the selected date/time there is an error
     * If the option already has an actual data:
     * - If there is no valid or no approved entitlement the choice is reset and there is an error
     */
    protected open suspend fun checkPermissions(
        product: Product,
        loginParameters: LoginParameters,
        personalizationBackend: PersonalizationBackend?
    ): TicketingError? {
        // Both lookups are nullable. A product without a date-time option is checked against the
        // current time.
        val permissionOption = product.getProductOption<AuthorizationPermissionProductionOption>()
        val dateTimeOption = product.getProductOption<DateTimeProductOption>()

        // There is not a permission production option
        if (permissionOption == null) return null

        // Calculate the minimum time based on the fact that the
        // date/time production option could be in the future.
        val dateTimeOptionDate = dateTimeOption?.actualData
        // Entitlements are checked at the later of now and the selected date. With no selection,
        // or a selection in the past, this is now; a selection of tomorrow 10:00 checks
        // eligibility at tomorrow 10:00.
        val minDate = if (dateTimeOptionDate == null || dateTimeOptionDate < DateTime()) {
            DateTime()
        } else {
            dateTimeOptionDate
        }
        // The backend is force-unwrapped, so callers must supply one whenever the product carries
        // an authorization option; the early return above is the only path that skips it.
        val efaNetworkProviderBackend = DefaultPersonalizationNetworkProvider(personalizationBackend!!)
        // Only the first element of the returned pair is used, and a null entitlement list is
        // treated as empty.
        val ticketEntitlements =
            efaNetworkProviderBackend.requestTicketEntitlements(loginParameters.accessToken, true).first.orEmpty()
        logger.debug("CheckPermission") { "Ticket entitlements: $ticketEntitlements" }
        // Keeps the entitlements whose tickets have a key equal to this product's efaId.
        // Entitlements for other tickets play no part in either branch below.
        val matchingEntitlements = ticketEntitlements.filter {
            it.tickets.map { t -> t.key }.contains(product.efaId)
        }

        // Has already picked a document type
        if (permissionOption.actualData != null) {

            // A missing eligibleFrom counts as already eligible, but a missing eligibleUntil
            // excludes the entitlement. The end is exclusive: an entitlement until the 10th is not
            // valid when minDate is exactly the 10th.
            val validEntitlements =
                matchingEntitlements.filter { it.eligibleFrom?.let { eligibleFrom -> eligibleFrom <= minDate } ?: true }
                    .filter { it.eligibleUntil?.let { eligibleUntil -> eligibleUntil > minDate } ?: false }
            // The stored choice is cleared before returning, so the next validation goes down the
            // picking branch below rather than this one.
            if (validEntitlements.isEmpty()) {
                permissionOption.actualData = null//Reset the user's choice
                return TicketingError(
                    code = TicketingErrorCodes.TicketEntitlementMissingAtSelectedDateTime.code,
                    message = ""
                )
            }

            // An entitlement with no status counts as active, just like an approved one. Any other
            // status disqualifies it.
            val validActiveEntitlements =
                validEntitlements.filter { it.status == null || it.status == TicketEntitlement.Status.Approved }
            if (validActiveEntitlements.isEmpty()) {
                permissionOption.actualData = null//Reset the user's choice
                return TicketingError(
                    code = TicketingErrorCodes.MissingTicketEntitlement.code,
                    message = ""
                )
            }
            // The stored choice itself is kept as it is. The checks above only require that at
            // least one matching entitlement is valid and active at minDate.
            return null
        }

        // There are not any entitlements
        if (matchingEntitlements.isEmpty()) return null

        val validEntitlements =
            matchingEntitlements.filter { it.eligibleFrom?.let { eligibleFrom -> eligibleFrom <= minDate } ?: true }
                .filter { it.eligibleUntil?.let { eligibleUntil -> eligibleUntil > minDate } ?: false }
        // No reset is needed here because actualData is already null in this branch.
        if (validEntitlements.isEmpty()) {
            return TicketingError(
                code = TicketingErrorCodes.TicketEntitlementMissingAtSelectedDateTime.code,
                message = ""
            )
        }
        // getting all possible document types
        val allPossibleDocTypes = permissionOption.documentTypes
        // Document types filter the list only when at least one is present and the first one's
        // type is not Unknown. An entitlement then survives when its extractedAnnotationText
        // equals any listed annotationValue.
        val validFilteredEntitlements =
            if (!allPossibleDocTypes.isNullOrEmpty() && allPossibleDocTypes.first().type != DocumentType.Type.Unknown) {

                // filter on document type
                validEntitlements.filter {
                    allPossibleDocTypes.any { dot -> dot.annotationValue == it.extractedAnnotationText }
                }
            } else {
                validEntitlements
            }

        val validActiveEntitlements =
            validFilteredEntitlements.filter { it.status == null || it.status == TicketEntitlement.Status.Approved }
        // If every valid entitlement is filtered out by document type or status, the option stays
        // null and the method still returns no error.
        if (validActiveEntitlements.isNotEmpty()) {
            permissionOption.actualData = validActiveEntitlements.first()
        }
        return null
    }

    /**
     * This method checks the available credit for the given product.
     */
    protected open suspend fun checkAndAdjustAvailableCredit(
        product: Product,
        efaBackend: EFA,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?
    ): TicketingError? {
        // Both credit branches need the access token, so a missing login fails before any backend
        // call.
        if (loginParameters == null) return TicketingError(
            code = TicketingErrorCodes.NotLoggedIn.code,
            message = ""
        )
        // The active child's timeValidity selects the data source. "MULTIUNITS" products read
        // quota credits per basic ticket; all others read purchased tickets and their used quotas.
        if (product.activeChildProduct?.ticketDetail?.timeValidity == "MULTIUNITS")
        {
            // Credits are summed per basicTicketId. For example, two quota infos for the same id
            // with 3 and 4 credits give an entry of 7.
            val quotasMap = mutableMapOf<String, Int>()
            val shopNetworkProviderBackend = DefaultShopNetworkProvider(shopBackend!!)
            val quotaTicketInfos = shopNetworkProviderBackend.requestQuotaTicketInfo(
                loginParameters.accessToken)
            // A request error is returned as is, before any map is built or the product is
            // touched.
            quotaTicketInfos.second?.let { return it }//check for error
            quotaTicketInfos.first?.forEach { quotaTicketInfo ->
                quotasMap[quotaTicketInfo.basicTicketId] =
                    (quotasMap[quotaTicketInfo.basicTicketId] ?: 0) + quotaTicketInfo.quotaCredit
            }
            // The shopping cart is force-unwrapped here, so callers of this branch must pass one.
            return checkMultiUnitCredits(product, shoppingCart!!, quotasMap, efaBackend)
        }
        else
        {
            // Maps a quota key to the units the user still has. The key is a ticket id, a pooled
            // first ticket id, or "ticketId;areaNumber", as chosen below.
            val purchasedUnitsPerChildId = mutableMapOf<String, Int>() // E.g {efaid1: 10, efaid2: 16}
            val shopNetworkProviderBackend = DefaultShopNetworkProvider(shopBackend!!)
            // The same backend is unwrapped again in this branch, so a shop backend is required on
            // both paths.
            val purchasedTickets = shopNetworkProviderBackend.requestPurchasedTicketsV2(
                null, null, null, null, 1, 1, loginParameters.accessToken, true)
            val orderResults = purchasedTickets.orderResults
            val orderResultsError = purchasedTickets.error

            // The validity condition of the product being bought decides how purchased tickets are
            // grouped. It is read once and applied to every purchased ticket.
            val timeValidity = product.mainTicketDetail?.properties?.validityCondition
            if (orderResults != null) {
                val flattenedOrderResultTickets = mutableListOf<OrderResultTicket>()
                // Tickets of every order are merged into one list, dropping those whose ticketId
                // equals "storno".
                orderResults.forEach {orderResult ->
                    flattenedOrderResultTickets.addAll(orderResult.tickets.filterNot { it.ticketId == "storno" })
                }
                // ticketId is force-unwrapped here, while the "storno" filter above compares it as
                // a nullable value.
                flattenedOrderResultTickets.forEach { orderResultTicket ->
                    var key = orderResultTicket.ticketId!!

                    // Tickets sharing a validity condition are counted under its first ticket id
                    if (timeValidity != null) {
                        // When the condition lists ticket ids, purchased tickets outside the list
                        // are skipped and listed ones are pooled under the first id. With
                        // ticketIds [A, B], a purchased B is counted under A.
                        val timeValidityTicketIds = timeValidity.ticketIds
                        if (!timeValidityTicketIds.isNullOrEmpty()) {
                            if (!timeValidityTicketIds.contains(orderResultTicket.ticketId))
                                return@forEach
                            key = timeValidityTicketIds[0]
                        }
                    }

                    // Relation based quotas are keyed by ticket id and area number
                    if (timeValidity != null) {
                        // For "PRICELEVEL_AND_RELATION" the key is replaced by the ticket's own id
                        // plus the area number of its first detail, e.g. "T1;42". This overrides
                        // any pooled key set above, and the ticket must have at least one detail
                        // with an area number.
                        if (timeValidity.type == "PRICELEVEL_AND_RELATION") {
                            val areaNumber =  orderResultTicket.details!![0].areaNumber!!
                            key = "${orderResultTicket.ticketId};$areaNumber"
                        }
                    }

                    // Remaining units are allowed minus used quota, summed per key. Tickets with
                    // 10 allowed and 4 used, and with 5 allowed and 5 used, under one key give 6 +
                    // 0 = 6.
                    val quotaCredit =
                        if (purchasedUnitsPerChildId.containsKey(key)) {
                            purchasedUnitsPerChildId[key]!! + (orderResultTicket.allowedQuota!! - orderResultTicket.usedQuota!!)
                        } else {
                            orderResultTicket.allowedQuota!! - orderResultTicket.usedQuota!!
                        }
                    purchasedUnitsPerChildId[key] = quotaCredit
                }
            }
            // The cart was not consulted while building the map; checkMultiTripCredits subtracts
            // pending cart purchases from it in place.
            return checkMultiTripCredits(product, shoppingCart!!, purchasedUnitsPerChildId, efaBackend)
        }
    }


    /*
     * This method checks the credit for a multitrip ticket.
     * It assumes that each trip with the same EFA ID has the same number of units.
     * Modifies:
     *      - product.activeChildProduct.remainingQuota (the units already owned by the user, or -1 if none are known)
     *      - quotaMap (subtracting the units needed by the multi-unit items in the cart)
     *      - product.activeChildProduct.quotaPurchaseInfo
     *      - product.activeChildProduct.price (set to 0 if there is enough credit)
     * Uses:
     *      product.mainTicketDetail?.properties?.numberOfUnits (the number of units in the ticket)
     */
    private fun checkMultiTripCredits(
        product: Product,
        shoppingCart: ShoppingCart,
        quotaMap: MutableMap<String, Int>, // E.g {efaid1: 6, efaid2: 0}
        efaBackend: EFA
    ): TicketingError? {
        // The validity condition of the product being checked, not of each cart item, decides how
        // cart items are keyed below. This mirrors the grouping used when the map was built.
        val timeValidity = product.mainTicketDetail?.properties?.validityCondition
        // Units consumed by one trip of this product; a missing value counts as 1.
        val numUnitsEachTrip = product.mainTicketDetail?.properties?.numberOfUnits ?: 1

        // Calculate how many units need to be subtracted from the pending purchases and discount the ones available on the cart
        shoppingCart.shoppingCartItems.forEach { cartItem ->
            var currentUnits = 0

            // A cart item's unit count is its totalCredit, or its ticket's totalUnits when
            // totalCredit is 1 or less, defaulting to 1. Items with a single unit are not treated
            // as multi-unit and are ignored.
            var shoppingCartItemNumUnits = cartItem.product.totalCredit
            if (shoppingCartItemNumUnits <= 1) {
                shoppingCartItemNumUnits =  cartItem.product.mainTicketDetail?.properties?.totalUnits ?: 1
            }

            // Only discounting credit for multi-unit tickets
            if (shoppingCartItemNumUnits > 1) {
                // The cart item's key follows the same pooling and skipping rules as the purchased
                // tickets, using its active child's efaId, which must be present.
                var key = cartItem.product.activeChildProduct!!.efaId
                if (timeValidity != null) {
                    val timeValidityTicketIds = timeValidity.ticketIds
                    if (!timeValidityTicketIds.isNullOrEmpty()) {
                        if (!timeValidityTicketIds.contains(cartItem.product.activeChildProduct!!.efaId))
                            return@forEach
                        key = timeValidityTicketIds[0]
                    }
                }

                // Relation based quotas are keyed by ticket id and area number
                if (timeValidity != null) {
                    // Relation keys again take precedence over the pooled key and need the cart
                    // item's active child to have an area number.
                    if (timeValidity.type == "PRICELEVEL_AND_RELATION") {
                        key = cartItem.product.activeChildProduct!!.efaId
                        val areaNumber =  cartItem.product.activeChildProduct!!.areaNumber!!
                        key = "$key;$areaNumber"
                    }
                }

                // An absent key and a key holding exactly 0 both read as 0 here.
                if (quotaMap.containsKey(key)) currentUnits = quotaMap[key]!!

                // With 0 units the entry is seeded with the cart item's own units minus one trip;
                // otherwise one trip is subtracted. An absent key with a 10-unit cart item and 1
                // unit per trip gives 9; an entry of 6 becomes 5. An entry that has reached 0 is
                // reseeded rather than going negative.
                if (currentUnits == 0)
                    quotaMap[key] = (shoppingCartItemNumUnits - numUnitsEachTrip)
                else
                    quotaMap[key] =  (quotaMap[key]!! - numUnitsEachTrip)
            }
        }

        // In the pooled case, the product's remaining quota is read from the first listed ticket
        // id, which is 0 if absent. The method returns here without building a QuotaPurchaseInfo.
        if (timeValidity != null) {
            val timeValidityTicketIds = timeValidity.ticketIds
            if (!timeValidityTicketIds.isNullOrEmpty()) {
                var currentUnits = 0
                if (quotaMap.containsKey(timeValidityTicketIds[0]))
                    currentUnits += quotaMap[timeValidityTicketIds[0]]!!
                product.activeChildProduct!!.remainingQuota = currentUnits
                // The product becomes free when one trip is covered: with 3 pooled units and 2 per
                // trip the price is set to 0, while with 1 unit the price is left unchanged.
                if (currentUnits >= numUnitsEachTrip) {
                    product.activeChildProduct!!.price = Price(0.0)
                }
                return null
            }
        }

        // Without pooling, the product is looked up under its own efaId, or under
        // "efaId;areaNumber" for relation conditions, matching the keys built above.
        var key = product.activeChildProduct!!.efaId
        if (timeValidity != null) {

            // Relation based quotas are keyed by ticket id and area number
            if (timeValidity.type == "PRICELEVEL_AND_RELATION") {
                key = product.activeChildProduct!!.efaId
                val areaNumber =  product.activeChildProduct!!.areaNumber!!
                key = "$key;$areaNumber"
            }
        }

        // A purchase info is attached whenever credit is known, even if it is not enough. It
        // always asks for at most one charge of the ticket's gross price.
        if (quotaMap.containsKey(key)) {
            val currentUnits = quotaMap[key]!!
            val quotaPurchaseInfo = QuotaPurchaseInfo(
                chargingTicketName = product.activeChildProduct?.ticketDetail?.name ?: product.name,
                chargingTicketId = product.activeChildProduct?.ticketDetail?.id ?: product.efaId,
                chargingTicketDetails = product.activeChildProduct?.ticketDetail!!,
                requiredQuota = numUnitsEachTrip,
                remainingQuota = currentUnits,
                requiredNumberOfCharges = if (currentUnits >= numUnitsEachTrip) {
                    0
                } else {
                    1
                },
                pricePerCharge = Price(product.activeChildProduct?.ticketDetail!!.priceBrutto)
            )
            product.activeChildProduct!!.quotaPurchaseInfo = quotaPurchaseInfo
            // With enough units, remainingQuota and a zero price are set together. Otherwise the
            // remaining quota is left as it was and only the purchase info records the shortfall.
            if (currentUnits >= numUnitsEachTrip) {
                product.activeChildProduct!!.remainingQuota = currentUnits
                product.activeChildProduct!!.price = Price(0.0)
            }
        } else {
            // -1 marks a product for which no credit at all is known, as distinct from 0 pooled
            // units in the branch above.
            product.activeChildProduct!!.remainingQuota = -1
        }
        return null
    }

    /**
     * Returns the basic ticket id (efaId) from a ticket.
     */
    protected open fun getBasicTicketId(product: Product): String {
        // Subclasses may override this to map a product to a different basic ticket. The result
        // feeds both the quota key fallback and the ticket-detail request.
        return product.efaId
    }

    /*
     * This method checks the credit for a multi-unit ticket.
     * Modifies:
     *      - product.activeChildProduct.remainingQuota (the units available to the user)
     *      - product.activeChildProduct.price (set to 0)
     *      - product.activeChildProduct.quotaPurchaseInfo
     */
    private suspend fun checkMultiUnitCredits(
        product: Product,
        shoppingCart: ShoppingCart,
        quotaMap: Map<String, Int>,
        efaBackend: EFA
    ): TicketingError? {
        // Use a list of all the basic tickets that we want to purchase.
        val usableProductOptions =
            product.activeChildProduct?.ticketDetail?.properties?.tariffProductDefault
        // Without default tariff products, the basic ticket id alone forms the set. Otherwise the
        // ids of the defaults and options are merged, sorted and de-duplicated, so the same set of
        // ids always yields the same key whatever its order.
        val multiUnitBasicTariffProductIds: List<String> =
            if (usableProductOptions == null) {
                listOf(getBasicTicketId(product))
            } else {
                val tariffProductOption =
                    product.activeChildProduct?.ticketDetail?.properties?.tariffProductOption
                        ?: emptyList()
                (usableProductOptions union tariffProductOption).map { it.productId }.sorted()
                    .distinct()
            }
        // Joins the ids into the pool key, e.g. ["B", "A", "A"] becomes "A#B".
        val multiUnitBasicTariffProductIdsCsv: String = multiUnitBasicTariffProductIds.joinToString("#")
        val purchasedUnits = mutableMapOf<String, Int>()
        // The quota of every basic ticket in the set is summed into one pool. With quotas {A: 3,
        // B: 2, C: 5} and the set [A, B], the pool "A#B" holds 5; C is ignored.
        quotaMap.forEach { entry ->
            if (multiUnitBasicTariffProductIds.contains(entry.key)) {
                purchasedUnits[multiUnitBasicTariffProductIdsCsv] =
                    (purchasedUnits[multiUnitBasicTariffProductIdsCsv] ?: 0).plus(entry.value)
            }
        }

        // Calculate how many units need to be subtracted from the pending purchases and discount the ones available on the cart
        shoppingCart.shoppingCartItems.forEach { cartItem ->
            var currentUnits: Int
            var key: String

            // Same unit count rule as for multi-trip items: totalCredit, else totalUnits, else 1.
            // Only items with more than one unit take part.
            var shoppingCartItemNumUnits = cartItem.product.totalCredit
            if (shoppingCartItemNumUnits <= 1) {
                shoppingCartItemNumUnits =  cartItem.product.mainTicketDetail?.properties?.totalUnits ?: 1
            }

            // Only discounting credit for multi-unit tickets
            if (shoppingCartItemNumUnits > 1) {
                // Each cart item builds its key from its own active child's ticket details. Only
                // items whose id set equals this product's set change the pool that is read at the
                // end.
                val cartItemUsableProductOptions =
                    cartItem.product.activeChildProduct?.ticketDetail?.properties?.tariffProductDefault
                val cartItemMultiUnitBasicTariffProductIds: List<String> =
                    if (cartItemUsableProductOptions == null) {
                        listOf(getBasicTicketId(cartItem.product))
                    } else {
                        val cartItemTariffProductOption =
                            cartItem.product.activeChildProduct?.ticketDetail?.properties?.tariffProductOption
                                ?: emptyList()
                        (cartItemUsableProductOptions union cartItemTariffProductOption).map { it.productId }
                            .sorted()
                            .distinct()
                    }
                key = cartItemMultiUnitBasicTariffProductIds.joinToString("#")

                // A pool not yet seen starts at 0, so its first non-artificial item seeds it from
                // the item's units.
                currentUnits = purchasedUnits[key] ?: 0

                // Artificial items add their whole unit count to the pool. Real items subtract
                // their ticket's numberOfUnits: an empty pool with a 10-unit item consuming 2
                // becomes 8, and a pool of 5 becomes 3.
                if (cartItem.isArtificial) {
                    purchasedUnits[key] = currentUnits + shoppingCartItemNumUnits
                } else {
                    val cartItemNumberOfUnits =
                        cartItem.product.activeChildProduct?.ticketDetail?.properties?.numberOfUnits ?: 0
                    if (currentUnits == 0)
                        purchasedUnits[key] = shoppingCartItemNumUnits - cartItemNumberOfUnits
                    else
                        purchasedUnits[key] = currentUnits - cartItemNumberOfUnits
                }
            }
        }

        // Units left for this product's id set after all cart items have been applied; 0 if the
        // set never appeared.
        val availableUnits = purchasedUnits[multiUnitBasicTariffProductIdsCsv] ?: 0

        // The active child and its ticket detail must exist here, so setting up the active child
        // has to come before this credit check.
        val product2ProductDetail = product.activeChildProduct!!.ticketDetail!!
        // Units this product needs, from its own ticket detail; a missing value means 0 and
        // therefore no charges.
        val productDetailMaxActiveUnitCount =
            product2ProductDetail.properties.numberOfUnits ?: 0
        // A detail request error ends the check before anything is written to the product.
        val basicTicketDetailResponse = getBasicTicketDetails(efaBackend, product)
        basicTicketDetailResponse.second?.let { return it }
        val basicTicket = basicTicketDetailResponse.first
        // Charges are the missing units divided by units per charge, rounded up and never below 0.
        // Units per charge are totalCredit if above 1, else totalUnits, else 1. Needing 5 units
        // with 1 available and 3 per charge gives ceil(4 / 3) = 2.
        val numberOfRequiredUnits =
            maxOf(0, ceil((productDetailMaxActiveUnitCount.toDouble() - availableUnits) /
                    (product.totalCredit
                        .takeIf { it > 1 } ?: product.mainTicketDetail?.properties?.totalUnits
                    ?: 1)).toInt())
        val productName = basicTicket?.name                     ?: product.name
        val productID = basicTicket?.id                         ?: getBasicTicketId(product)
        // A failed detail request has returned its error above; basicTicket is forced non-null
        // here, so a missing detail without an error still throws.
        val itemPrice = basicTicket!!.priceBrutto
        // requiredQuota is the full unit need of the product, not the shortfall; the shortfall is
        // expressed only through requiredNumberOfCharges.
        val quotaPurchaseInfo = QuotaPurchaseInfo(
            chargingTicketName = productName,
            chargingTicketId = productID,
            chargingTicketDetails = basicTicket,
            requiredQuota = productDetailMaxActiveUnitCount,
            remainingQuota = availableUnits,
            requiredNumberOfCharges = numberOfRequiredUnits,
            pricePerCharge = Price(itemPrice)
        )
        product.activeChildProduct!!.remainingQuota = availableUnits
        // This path always makes the product itself free. The cost of missing units is carried by
        // the purchase info as charges times the basic ticket's price.
        product.activeChildProduct!!.price = Price(0.0)
        product.activeChildProduct!!.quotaPurchaseInfo = quotaPurchaseInfo
        return null
    }

    /**
     * This method returns the basic ticket needed for information shown on screen.
     */
    protected open suspend fun getBasicTicketDetails(efaBackend: EFA, product: Product): Pair<TicketDetail?, TicketingError?> {
        // Ticket details are requested at the current time, not at the product's selected date.
        // The product must have a tariff, which is force-unwrapped.
        val ticketingEfaNetworkProviderBackend: TicketingEfaNetworkProvider = DefaultTicketingEfaNetworkProvider(efaBackend)
        return ticketingEfaNetworkProviderBackend.requestTicketDetails(
            product.tariff!!,
            getBasicTicketId(product),
            DateTime()
        )
    }

    /**
     * Generates configurable and custom product options from blueprint data.
     *
     * @param blueprintObject The blueprint containing tariff-specific configuration data
     * @param blueprintListObject JSON object containing product blueprints
     * @param isExternal Whether the options are generated for an external product
     * @return List of generated ProductOption objects
     */
    open fun generateConfigurableAndCustomProductOptions(
        blueprintObject: ParentProductBlueprint,
        blueprintListObject: JsonObject,
        isExternal: Boolean = false
    ): List<ProductOption> {
        // The base class generates no options. Tariffs that need them override this method.
        return emptyList() // default implementation
    }

    /**
     * Validates the product data form and returns processed product
     *
     * @param productDataForm User-provided product data
     * @param originalTripResultsProductList Original list of available products to search through for a matching product
     * @param productDescriptions Map of product descriptions
     * @param efa EFA configuration
     * @return Pair of processed product (null if validation failed) and optional error
     */
    open suspend fun validateProductDataForm(
        productDataForm: ProductDataForm,
        originalTripResultsProductList: List<Product>,
        productDescriptions: Map<String, ProductDescription>,
        efa: EFA
    ): Pair<Product?, TicketingError?> {

        // An empty efaId is rejected before any product search.
        if (productDataForm.efaId.isEmpty()) {
            return null to TicketingError.productDataFormError(
                code = ProductDataFormErrorCodes.NotValidEfaId.code,
                message = "Efa id is not valid"
            )
        }

        // The data form path always searches with isDirectPurchase set to false.
        val resultProduct = getOriginalProduct(
            productDataForm, originalTripResultsProductList, false)
            ?: return null to TicketingError.productDataFormError(
                code = ProductDataFormErrorCodes.NoMatchingProduct.code,
                message = "There isn't a matching product"
            )

        // Validate area restrictions
        val p1AreaRestriction = resultProduct.areaRestriction
        val p2AreaRestriction = productDataForm.areaRestriction
        // A product without a restriction accepts any form. A product with one rejects a form
        // whose restriction is null or differs other than by letter case.
        if (p1AreaRestriction != null && !p1AreaRestriction.equals(p2AreaRestriction, ignoreCase = true)) {
            return null to TicketingError.productDataFormError(
                code = ProductDataFormErrorCodes.AreaRestrictionNotMet.code,
                message = "The area restriction of the data form does not match the product's restriction"
            )
        }

        val updatedProductOptions: MutableList<ProductOption> = mutableListOf()
        // Every option of the matched product is checked and rebuilt. The result carries only
        // these rebuilt options.
        val usableProductOptions: List<ProductOption> = resultProduct.allProductOptions()
        // Child-level fields are checked before any option, so an empty area number is reported
        // ahead of an empty validFrom.
        val hasProductData = hasRequiredChildProductData(productDataForm, usableProductOptions)

        if (hasProductData != null) return null to hasProductData

        // The first option missing its required form data stops validation. Options for which no
        // rebuilt version is generated are dropped from the result.
        for (prOption in usableProductOptions) {
            val hasRequiredOptionData = hasRequiredProductOptionData(prOption, productDataForm)

            if (!hasRequiredOptionData.first) return null to hasRequiredOptionData.second

            val updatedOption = generateProductOptionFromDataForm(prOption, productDataForm)
            if (updatedOption != null) updatedProductOptions.add(updatedOption)
        }

        // When the form lists delivery types, a delivery option is built from an empty template
        // and appended, even if the product had none.
        val deliveryTypes = productDataForm.deliveryTypes
        if (!deliveryTypes.isNullOrEmpty()) {
            generateProductOptionFromDataForm(DeliveryTypeProductOption(availableData = emptyList()), productDataForm)?.let {
                updatedProductOptions.add(it)
            }
        }

        // The form's ticketName is used as the child name unless the product has exactly one child
        // product.
        val childProduct = if (resultProduct.childProducts.size == 1) {
            resultProduct.childProducts.first()
        } else {
            null
        }
        val ticketName = productDataForm.ticketName
        // A null or empty name here falls back to the product's own name in the ChildProduct
        // below.
        val childProductName = if (childProduct != null) childProduct.name else ticketName

        val efaId = productDataForm.efaId
        // Descriptions come from the map entry for the form's efaId. A missing entry gives "",
        // which ifEmpty below replaces with the product's own text.
        val description = if (productDescriptions.containsKey(efaId)) {
            productDescriptions[efaId]!!.description
        } else {
            ""
        }
        val shortDescription = if (productDescriptions.containsKey(efaId)) {
            productDescriptions[efaId]!!.shortDescription
        } else {
            ""
        }
        // The active child is built from the form's values, including price and quota use, rather
        // than taken from the product's child products.
        val activeChildProduct = ChildProduct(
            efaId,
            description = description.ifEmpty { resultProduct.description },
            name = if (childProductName.isNullOrEmpty()) resultProduct.name else childProductName,
            shortDescription = shortDescription.ifEmpty { resultProduct.shortDescription },
            areaNumber = productDataForm.areaNumber,
            priceLevels = listOf(PriceLevel(productDataForm.priceLevel)),
            price = Price(productDataForm.price),
            passengerCount = productDataForm.passengerCount,
            useQuota = productDataForm.useQuota
        )
        // The copy holds only the rebuilt options as required options. Configurable and optional
        // options are cleared, so nothing from the original option lists survives except through
        // these rebuilt copies.
        val resultProductUpdated = resultProduct.copy(
            activeChildProduct = activeChildProduct,
            customRequiredOptions = updatedProductOptions,
            configurableOptions = emptyList(),
            customOptionalOptions = emptyList()
        )
        return resultProductUpdated to null
    }

    /**
     * Returns the updated product option
     */
    protected open fun generateProductOptionFromDataForm(
        productOption: ProductOption,
        productDataForm: ProductDataForm
    ): ProductOption? {
        // Check cases based on product option type
        when (productOption) {
            is DateTimeProductOption -> {
                // A FIXED_NOW option is copied unchanged. Otherwise validFrom is parsed and every
                // date field is pinned to that instant, leaving a single selectable moment. In the
                // data form path, validFrom has already been checked to be non-empty.
                return if (productOption.type == DateTimeProductOption.Type.FIXED_NOW) {
                    productOption.copy()
                } else {
                    val dateTime =
                        ISO8601Formatter.parse(productDataForm.validFrom)
                    productOption.copy(
                        type = productOption.type,
                        initialData = dateTime,
                        earliestDate = dateTime,
                        latestDate = dateTime,
                        actualData = dateTime
                    )
                }
            }

            is PriceLevelProductionOption -> {
                // The form's price level becomes both the selection and the only available level.
                val level = PriceLevel(productDataForm.priceLevel)
                return productOption.copy(
                    isEnabled = true,
                    availablePriceLevels = listOf(PriceLevel(productDataForm.priceLevel)),
                    actualData = level,
                    initialData = level
                )
            }

            is OriginZoneNameProductOption -> return productOption.copy(
                isEnabled = true,
                initialData = productDataForm.zones?.joinToString(
                    "/"
                ),
                actualData = productDataForm.zones?.joinToString(
                    "/"
                )
            )

            is OriginZoneIdProductOption -> return productOption.copy(
                isEnabled = true,
                initialData = productDataForm.zones?.joinToString("/"),
                actualData = productDataForm.zones?.joinToString("/")
            )

            is TargetZoneIdProductOption -> {
                // Initial and actual data both take the form's targetZone.
                val targetZone = productDataForm.targetZone
                return productOption.copy(
                    isEnabled = true,
                    initialData = productDataForm.targetZone,
                    actualData = targetZone
                )
            }

            is TargetZoneNameProductOption -> {
                val targetZone = productDataForm.targetZone
                return productOption.copy(
                    isEnabled = true,
                    initialData = productDataForm.targetZone,
                    actualData = targetZone
                )
            }

            is StartStopProductOption -> {
                // The origin stop is fixed to the form's value rather than enabled for editing.
                val originStop = productDataForm.originStop
                return productOption.copy(
                    isFixed = true,
                    actualData = productDataForm.originStop,
                    initialData = originStop
                )
            }

            is EndStopProductOption -> return productOption.copy(
                isFixed = true,
                actualData = productDataForm.destinationStop,
                initialData = productDataForm.destinationStop
            )

            is RelationIdValueProductionOption -> {
                // Only the first relation key is used, with its id serving as both values of the
                // area. With no relation keys, the id is "". The area is offered as the only
                // choice.
                val areaNumber = productDataForm.relationKeys.firstOrNull()?.id ?: ""
                val relationArea = RelationArea(areaNumber, areaNumber)
                return productOption.copy(
                    isEnabled = true,
                    initialData = relationArea,
                    actualData = relationArea,
                    availableDataList = listOf(
                        relationArea
                    )
                )
            }

            is ProductNumberProductOption -> {
                // An empty product number leaves the option as it was.
                return if (productDataForm.productNumber.isNotEmpty()) {
                    productOption.copy(
                        isEnabled = true,
                        initialData = productDataForm.productNumber,
                        actualData = productDataForm.productNumber
                    )
                } else {
                    productOption.copy()
                }
            }

            is OriginStopTariffAuthorityAssignedIdProductOption -> {
                // The id is null when the form has no origin stop.
                val tariffAuthorityAssignedId = productDataForm.originStop?.stopId
                return productOption.copy(
                    initialData = tariffAuthorityAssignedId,
                    actualData = tariffAuthorityAssignedId
                )
            }

            is AreaChoiceProductOption -> return productOption.copy()
            is LicensePlateProductOption -> return productOption.copy()
            is RequiredTicketClassProductOption -> return productOption.copy()
            is RequiredTicketNumberProductOption -> return productOption.copy()
            is AuthorizationPermissionProductionOption -> return productOption.copy()
            is PassengerInfoProductOption -> return productOption.copy()
            is DeliveryTypeProductOption -> {
                // One delivery type is preselected and fixed, and the option is disabled. Several
                // types enable the option with nothing selected but the first as initial data. No
                // types give an empty, disabled option.
                return productOption.copy(
                    availableData = productDataForm.deliveryTypes.orEmpty(),
                    actualData = if (productDataForm.deliveryTypes?.size == 1) {
                        productDataForm.deliveryTypes?.firstOrNull()
                    } else null,
                    isFixed = productDataForm.deliveryTypes?.size == 1,
                    isEnabled = (productDataForm.deliveryTypes?.size ?: 0) > 1,
                    initialData = productDataForm.deliveryTypes?.firstOrNull()
                )
            }

            else -> {}
        }
        // Option types not listed above produce null and are therefore left out of the rebuilt
        // product.
        return null

    }

    /**
     * Unlike generateConfigurableAndCustomProductOptions, every tariff must implement this, and
     * the parent blueprint may be null.
     */
    abstract fun generateCustomProductOptions(
        parentBlueprint: ParentProductBlueprint?,
        blueprintListObject: JsonObject,
        isExternal: Boolean
    ): List<ProductOption>

    /**
     * Validates the given [CreditMyTicket] and returns associated [Product]
     * from [originalProductList] list
     *
     * @param creditTicket
     * @param originalProductList
     */
    open fun validateCreditMyTicketForProduct(
        creditTicket: CreditMyTicket,
        originalProductList: List<Product>
    ): Pair<Product?, TicketingError?> {
        // An empty ticketId is rejected before any product search.
        if (creditTicket.ticketId.isEmpty()) {
            return null to TicketingError.productDataFormError(
                code = ProductDataFormErrorCodes.NotValidEfaId.code,
                message = "Efa id is not valid"
            )
        }

        // First tries a product whose efaId equals the ticket class and whose tariff matches
        // tariffKey, ignoring case. Only then does it fall back to a product whose efaId equals
        // the ticket id, in any tariff.
        val resultProduct = originalProductList.find {
            it.efaId == creditTicket.ticketClass &&
                    it.tariff.equals(tariffKey, true)
        } ?: originalProductList.find {
            it.efaId == creditTicket.ticketId
        }

        return when {
            resultProduct != null -> {
                resultProduct to null
            }

            else ->
                null to TicketingError.productDataFormError(
                    code = ProductDataFormErrorCodes.NoMatchingProduct.code,
                    message = "There isn't a matching product"
                )
        }
    }

    /**
     * Fetches the original product from [productList] matching the [productDataForm].
     *
     * @param productDataForm
     * @param productList
     * @param isDirectPurchase
     */
    abstract fun getOriginalProduct(
        productDataForm: ProductDataForm,
        productList: List<Product>,
        isDirectPurchase: Boolean
    ): Product?

    abstract suspend fun repurchaseProductFromMyTicket(
        myTicket: MyTicket,
        originalProductList: List<Product>,
        efaBackend: EFA
    ): Pair<Product?, TicketingError?>

    /**
     * The credit helpers read product.activeChildProduct through forced access, so the active
     * child must be set before checkAndAdjustAvailableCredit runs with these same backend, login
     * and cart inputs.
     */
    abstract suspend fun setUpActiveChildProduct(
        product: Product,
        isDirectPurchase: Boolean,
        efaBackend: EFA? = null,
        shopBackend: ShopBackend?,
        loginParameters: LoginParameters?,
        shoppingCart: ShoppingCart?,
    ): TicketingError?

    /**
     * Returns the child product matching the product's options,
     * or an error if no single child product matches
     */
    protected open fun getActiveChildProduct(product: Product): Pair<ChildProduct?, TicketingError?> {
        // A sole child is returned without checking any option values.
        if (product.childProducts.size == 1) {
            return product.childProducts.first() to null
        }

        val priceLevelOption = product.getProductOption<PriceLevelProductionOption>()
        val parkingPlaceOption = product.getProductOption<ParkingPlaceProductOption>()
        val passengerTypeOption = product.getProductOption<PassengerTypeProductOption>()
        val municipalityOption = product.getProductOption<MunicipalityProductOption>()

        var occurredError: TicketingError? = null
        // The filters below run one after another, each narrowing what the previous one left.
        var filteredList = product.childProducts.toMutableList()
        // Unlike setSelectedChild, a price level option without a value is not skipped; children
        // are matched against a null level. Whenever this option exists, its error is returned if
        // no unique child remains.
        priceLevelOption?.let {
            logger.debug("getActiveChildProductFromPriceLevel") { "Filtering child products by price level" }
            val priceLevel = it.actualData?.value
            filteredList =
                filteredList.filter { p -> p.priceLevels.map { l -> l.value }.contains(priceLevel) }.toMutableList()
            occurredError = TicketingError(
                code = TicketingErrorCodes.StopIsNotMatchingThePriceLevel.code,
                message = ""
            )
        }

        // The parking place and passenger type filters also run when the option has no value,
        // keeping only children whose field equals null.
        parkingPlaceOption?.let {
            logger.debug("getActiveChildProductFromPriceLevel") { "Filtering child products by parking place" }
            filteredList =
                filteredList.filter { p -> p.parkingPlace == it.actualData }.toMutableList()
        }

        passengerTypeOption?.let {
            logger.debug("getActiveChildProductFromPriceLevel") { "Filtering child products by passenger type" }
            filteredList =
                filteredList.filter { p -> p.passengerType == it.actualData }.toMutableList()
        }

        municipalityOption?.let {
            // The municipality filter is skipped when the option carries no ticket id.
            val ticketId = it.actualData?.ticketId ?: return@let
            filteredList =
                filteredList.filter { p -> p.efaId == ticketId }.toMutableList()
        }

        // Exactly one remaining child is returned. Zero or several give null and the price level
        // error, which is null when the product has no price level option. For example, a price
        // level option with two matching children gives null plus StopIsNotMatchingThePriceLevel.
        return when {
            filteredList.size > 1 || filteredList.isEmpty() -> {
                logger.debug("getActiveChildProductFromPriceLevel") { "No unique child product found" }
                null to occurredError
            }

            else -> {
                logger.debug("getActiveChildProductFromPriceLevel") { "Unique child product found" }
                filteredList.firstOrNull() to null
            }
        }
    }

    /**
     *  Sets the selected [ChildProduct] if needed after
     *  processing the child and filters options.
     */
    protected open fun setSelectedChild(product: Product) {
        // With a single child, an existing selection is kept and only a missing one is filled in.
        if (product.childProducts.size == 1) {
            if (product.selectedChild == null) {
                product.selectedChild = product.childProducts.firstOrNull()
            }
            return
        }

        val priceLevelOption = product.getProductOption<PriceLevelProductionOption>()
        val parkingPlaceOption = product.getProductOption<ParkingPlaceProductOption>()
        val passengerTypeOption = product.getProductOption<PassengerTypeProductOption>()
        val municipalityOption = product.getProductOption<MunicipalityProductOption>()

        // Here each filter is skipped when its option has no value, so missing choices never
        // narrow the list.
        var filteredList = product.childProducts
        priceLevelOption?.let {
            val priceLevel = it.actualData?.value ?: return@let
            filteredList = filteredList.filter { p -> p.priceLevels.map { l -> l.value }.contains(priceLevel) }
        }

        parkingPlaceOption?.let {
            val parkingPlace = it.actualData ?: return@let
            filteredList = filteredList.filter { p -> p.parkingPlace == parkingPlace }
        }

        passengerTypeOption?.let {
            val passengerType = it.actualData ?: return@let
            filteredList = filteredList.filter { p -> p.passengerType == passengerType }
        }

        municipalityOption?.let {
            val ticketId = it.actualData?.ticketId ?: return@let
            filteredList =
                filteredList.filter { p -> p.efaId == ticketId }
        }

        val selectedChild = product.selectedChild
        // No child is chosen when several still match or none do.
        val newChild =
            if (filteredList.size > 1) null else filteredList.firstOrNull()
        // The selection is replaced only when none is selected or the efaId changes. A child with
        // the same efaId keeps the existing instance, and an empty match clears a previous
        // selection.
        if (selectedChild == null || selectedChild.efaId != newChild?.efaId) {
            product.selectedChild = newChild
        }
    }

    /**
     * Checks if provided [productDataForm] has child product specific data for ex:
     * (areaNumber, useQuota) and returns an error if it is missing, otherwise it returns null
     *
     * @param productDataForm product data form provided by the user
     * @param usableProductOptions original list of product options
     */
    protected open fun hasRequiredChildProductData(
        productDataForm: ProductDataForm,
        usableProductOptions: List<ProductOption>
    ): TicketingError? {
        // Any relation option makes an area number mandatory, since the rebuilt active child takes
        // its areaNumber from the form.
        val areaNumberRequired =
            usableProductOptions
                .filterIsInstance<RelationIdValueProductionOption>()
                .isNotEmpty()

        if (areaNumberRequired && productDataForm.areaNumber.isEmpty())

            return TicketingError.productDataFormError(
                code = ProductDataFormErrorCodes.EmptyAreaNumber.code,
                message = "AreaNumber is empty"
            )

        // useQuota must be at least 1; a form with 0 is rejected.
        productDataForm.useQuota.let { useQuota ->
            if (useQuota < 1) return TicketingError.productDataFormError(
                code = ProductDataFormErrorCodes.UseQuotaIsLessThanOne.code,
                message = "Use quota cannot be less than 1"
            )
        }

        return null
    }

    /**
     * Checks if [productDataForm] has specific [ProductOption] data
     */
    protected open fun hasRequiredProductOptionData(
        prOption: ProductOption,
        productDataForm: ProductDataForm
    ): Pair<Boolean, TicketingError?> {
        // Only date-time and price level options require form data. Every other option type
        // passes, including those later rebuilt from optional form fields.
        when (prOption) {
            is DateTimeProductOption -> {
                val hasValidFrom = productDataForm.validFrom.isNotEmpty()
                return hasValidFrom to if (!hasValidFrom) TicketingError.productDataFormError(
                    code = ProductDataFormErrorCodes.EmptyValidFromDate.code,
                    message = "ValidFrom date is empty"
                ) else null
            }

            is PriceLevelProductionOption -> {
                val hasPriceLevel = productDataForm.priceLevel.isNotEmpty()
                return hasPriceLevel to if (!hasPriceLevel) TicketingError.productDataFormError(
                    code = ProductDataFormErrorCodes.EmptyPriceLevel.code,
                    message = "PriceLevel is empty"
                ) else null
            }

            else -> return true to null
        }
    }
}
