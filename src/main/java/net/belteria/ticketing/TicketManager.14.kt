package net.belteria.ticketing

import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.data.GisArea
import net.belteria.ticketing.data.GisObjects
import net.belteria.ticketing.data.TicketDetail
import net.belteria.ticketing.data.shop.CustomerInfo
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.error.TicketingErrorCodes
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.http.ErrorException
import net.belteria.ticketing.http.HTTP
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.http.model.gis.GisWFSRequest
import net.belteria.ticketing.provider.network.DefaultShopNetworkProvider
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.util.Cache

public abstract class TicketManager {

    private var shopBackend: ShopBackend? = null
    private var efaBackend: EfaBackend? = null

    public suspend fun getTariffRegionGisObjects(relationId: String?, zoneId: String?): LibResult<GisObjects> {
        val backend = efaBackend
            ?: return LibResult(null, TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "EfaBackend is not configured"), null)
        if (backend.tariffRegionGISUrl == null) {
            return LibResult(null, TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "TariffRegionGISBaseUrl is not configured"), null)
        }

        val idList = DefaultTicketingEfaNetworkProvider(efa).requestTariffRegions(relationId, zoneId).let { (result, error) ->
            if (error != null) {
                return LibResult(null, error, null)
            }
            // No tariff regions is not an error: the result has neither value nor error, and no
            // GIS request is made.
            if (result.isNullOrEmpty()) {
                return LibResult(null, null, null)
            }
            return@let result
        }

        val response = HTTP.GisModule.requestGisMapObjects(GisWFSRequest.generatePayLoad(idList), backend.tariffRegionGISUrl)
        // Any failure is expected to carry an ErrorException; another exception type fails the
        // cast and throws instead of becoming a LibResult error.
        val requestError = if (response.isSuccess) null else (response.exceptionOrNull() as ErrorException).error
        if (requestError != null) {
            return LibResult(null, requestError, null)
        }

        // A successful response without mapObject or features yields an empty GisObjects, not an
        // error.
        val mapObject = response.getOrNull()?.mapObject
        val areas = ArrayList<GisArea>()
        mapObject?.features?.forEach {
            // Only features classed as "GisArea" become areas; other feature classes are dropped.
            if (it.properties.gisClass == "GisArea") {
                areas.add(
                    GisArea(
                        it.properties.gisId,
                        it.properties.drawClass,
                        it.properties.sortKey,
                        it.properties.center,
                        if (it.properties.startNiveau > 0) it.properties.startNiveau else it.properties.niveau,
                        it.properties.zIndex,
                        it.properties.name.firstOrNull() ?: "",
                        it.geometry.coordinates,
                    )
                )
            }
        }
        val result = GisObjects(areas)
        return LibResult(result, null, null).also {
            it.setValueSerializer(GisObjects.serializer())
        }
    }

    public suspend fun getCustomerInfo(): LibResult<CustomerInfo> {
        val loginParams = loginParameters
        val shopBackend = shopBackend
        // Login is checked before backend configuration, so a missing login reports NotLoggedIn
        // even when no shop backend is set.
        if (loginParams == null) {
            return LibResult(null, TicketingError(TicketingErrorCodes.NotLoggedIn.code, ""), null)
        }
        if (shopBackend == null) {
            return LibResult(null, TicketingError(TicketingErrorCodes.BackendNotConfigured.code, "ShopBackend not configured"), null)
        }

        val provider = DefaultShopNetworkProvider(shopBackend)
        val (customer, error) = provider.requestCustomerInfos(loginParams.accessToken)
        val result: LibResult<CustomerInfo> = if (error != null) {
            LibResult(null, error, null)
        } else if (customer != null) {
            LibResult(customer, null, null).also {
                it.setValueSerializer(CustomerInfo.serializer())
            }
        } else {
            // A response with neither customer nor error is reported as InternalError so callers
            // never receive an empty success.
            LibResult(null, TicketingError(TicketingErrorCodes.InternalError.code, ""), null)
        }
        return result
    }

    /**
     * Clears all cached data
     */
    public fun clearCache() {
        Cache.clear()
    }

    protected open suspend fun internalRequestTicketDetails(
        product: Product,
        addRelationId: Boolean = true,
        addOriginZone: Boolean = true,
        addPriceLevel: Boolean = true,
    ): Pair<TicketDetail?, TicketingError?> {
        val dateTimeOption = product.getProductOption<DateTimeProductOption>()
        val originZoneIdOption = product.getProductOption<OriginZoneIdProductOption>()
        val priceLevelOption = product.getProductOption<PriceLevelProductionOption>()

        val provider = DefaultTicketingEfaNetworkProvider(efa)

        // A missing tariff is sent as an empty string rather than omitted.
        val tariff = product.tariff ?: ""
        // An active child product without an EFA id does not fall back to the product's id
        val productId = product.selectedChild?.efaId
                ?: product.activeChildProduct.let { if (it != null) it.efaId else product.efaId }
        // Without a chosen order time the request uses the current time.
        val dateTime = dateTimeOption?.orderDateTime ?: DateTime()
        val relId = if (addRelationId) product.activeChildProduct?.areaNumber else null
        // Origin zone data may hold several ids separated by ';'; only the last is sent.
        val originZone = if (addOriginZone) originZoneIdOption?.actualData?.split(";")?.lastOrNull() else null
        val priceLevel = if (addPriceLevel) priceLevelOption?.actualData?.value else null

        return provider.requestTicketDetails(
            tariff,
            productId,
            dateTime,
            relId,
            priceLevel,
            originZone,
        )
    }

    public open suspend fun refreshTicketDetails(product: Product, refreshOptions: Boolean): TicketingError? {
        val dateTimePO = product.getProductOption<DateTimeProductOption>()
        val validUntilPO = product.getProductOption<ValidUntilProductOption>()
        val productNumberPO = product.getProductOption<ProductNumberProductOption>()

        logger.debug { "requestTicketDetails()" }

        val (ticketDetail, error) = internalRequestTicketDetails(
            product,
            true,
            true,
            true,
        )
        if (ticketDetail != null) {
            logger.debug { "Attaching ticket details to product" }
            // Details are attached before options are refreshed, so the product holds the new
            // details even if a later refresh step throws.
            product.mainTicketDetail = ticketDetail
            product.activeChildProduct?.let {
                logger.debug { "Attaching ticket details to activeChildProduct" }
                // The child product is replaced by a copy whose price is the gross price from the
                // new details, keeping price and details in step.
                product.activeChildProduct = it.copy(
                    price = Price(ticketDetail.priceBrutto),
                    ticketDetail = ticketDetail
                )
            }

            // The date is only refreshed when the user already has a value, since the refresh
            // reads actualData.
            if (refreshOptions && dateTimePO?.actualData != null) {
                logger.debug { "Refreshing date and time from ticket details" }
                refreshDateTimeFromTicketDetails(dateTimePO, ticketDetail)
            }

            if (refreshOptions && productNumberPO != null) {
                // A missing productId in the details leaves the current product number unchanged.
                ticketDetail.properties.productId?.let {
                    productNumberPO.actualData = it
                }
            }

            // validUntil is refreshed whatever refreshOptions says.
            validUntilPO?.let {
                refreshValidUntilFromTicketDetails(it, ticketDetail)
            }
            return null
        } else {
            logger.debug { "Error while requesting ticket details" }
            // On failure the product and its options are left untouched.
            return error
        }
    }

    protected fun refreshDateTimeFromTicketDetails(requestedDateTime: DateTimeProductOption, ticketDetail: TicketDetail) {
        ticketDetail.validFrom?.takeUnless { it.isNullOrEmpty() }?.let {
            // A non-empty validFrom that ISO8601Formatter cannot parse throws here instead of
            // being skipped.
            val parsedDateTime = ISO8601Formatter.parse(it)!!
            // Only FIXED_DATE_TIME takes the calendar date from validFrom; other types keep the
            // requested day and adopt only the returned hour and minute. Both paths need
            // actualData to be non-null, which the caller checks before calling.
            val dateTime = DateTime(
                if (requestedDateTime.type == DateTimeProductOption.Type.FIXED_DATE_TIME) parsedDateTime.year else requestedDateTime.actualData!!.year,
                if (requestedDateTime.type == DateTimeProductOption.Type.FIXED_DATE_TIME) parsedDateTime.month else requestedDateTime.actualData!!.month,
                if (requestedDateTime.type == DateTimeProductOption.Type.FIXED_DATE_TIME) parsedDateTime.day else requestedDateTime.actualData!!.day,
                parsedDateTime.hour,
                parsedDateTime.minute,
            )

            requestedDateTime.actualData = dateTime
            if (requestedDateTime.type == DateTimeProductOption.Type.FIXED_DATE_TIME) {
                requestedDateTime.fixedTime = dateTime
                requestedDateTime.fixedDate = dateTime
            }

            // The earliest allowed date is pulled back to the adjusted time so the new value does
            // not fall before the option's own lower bound.
            requestedDateTime.earliestDate?.let { earliestDate ->
                if (dateTime < earliestDate) {
                    requestedDateTime.earliestDateTime = dateTime
                }
            }
        }
    }

    protected fun refreshValidUntilFromTicketDetails(validUntilProductOption: ValidUntilProductOption, ticketDetail: TicketDetail) {
        ticketDetail.validTo?.takeUnless { it.isNullOrEmpty() }?.let {
            ISO8601Formatter.parse(it)
        }.apply {
            // validUntil is written even when validTo is null, empty or unparseable, so a previous
            // end date is cleared to null rather than kept.
            validUntilProductOption.actualData = this
        }
    }
}
