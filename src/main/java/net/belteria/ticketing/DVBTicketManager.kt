/*
 * Fetches fresh ticket details from the EFA backend for a product and writes them back into it.
 * Origin, destination and via zones come from the product's options or from its current main
 * ticket detail. On success the main detail, the active child's price, the product number and the
 * date options are updated. On failure the request's error is returned instead.
 */
package net.belteria.ticketing

import kotlin.collections.listOf
import net.belteria.common.util.DateTime
import net.belteria.ticketing.config.TicketManagerConfig
import net.belteria.ticketing.error.TicketingError
import net.belteria.ticketing.extension.getProductOption
import net.belteria.ticketing.http.model.EfaBackend
import net.belteria.ticketing.http.model.PersonalizationBackend
import net.belteria.ticketing.http.model.ShopBackend
import net.belteria.ticketing.provider.network.DefaultTicketingEfaNetworkProvider
import net.belteria.ticketing.validator.DVBTariffValidator
import net.belteria.ticketing.validator.VVOTariffValidator

/**
 * Passes the three backends to the base manager, with a default TicketManagerConfig and the VVO
 * and DVB tariff validators in that order.
 */
class DVBTicketManager(shopBackend: ShopBackend,
                       efaBackend: EfaBackend,
                       personalizationBackend: PersonalizationBackend,
): TicketManager(shopBackend, efaBackend, personalizationBackend, TicketManagerConfig(), listOf(VVOTariffValidator(), DVBTariffValidator())) {

    /**
     * Returns null once the details have been applied, otherwise the request's error; the product
     * is changed in place.
     */
    override suspend fun refreshTicketDetails(product: Product, isDirectPurchase: Boolean): TicketingError? {
        val datetimeOption = product.getProductOption<DateTimeProductOption>()
        val validUntilOption = product.getProductOption<ValidUntilProductOption>()
        val originZoneIdOption = product.getProductOption<OriginZoneIdProductOption>()
        val destinationZoneIdOption = product.getProductOption<TargetZoneIdProductOption>()
        val priceLevelOption = product.getProductOption<PriceLevelProductionOption>()
        val productNumberOption = product.getProductOption<ProductNumberProductOption>()

        // The option may hold several ids joined by ';' and only the last one is sent, so "10;20"
        // gives "20". Without the option, the first area of the first relation key is used.
        val originZoneIds = if (originZoneIdOption != null) originZoneIdOption.actualData?.split(";")?.lastOrNull() else product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.firstOrNull()?.id
        // A missing detail, relation key or area list counts as zero areas, so the option-based
        // branches apply.
        val areas =product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.size ?: 0
        // With two or more areas the destination comes from the main ticket detail instead of the option
        val destinationZoneIds = if (isDirectPurchase.not() && areas >= 2) {
            val base = product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.lastOrNull()?.id
            base
        } else {
            destinationZoneIdOption?.actualData?.split(";")?.lastOrNull()
        }
        // A via zone is sent only for exactly three areas outside direct purchase: areas [A, B, C]
        // give destination C and via B.
        val intermediateZoneId = if (isDirectPurchase.not() && areas == 3) {
            product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas?.getOrNull(1)?.id
        } else null

        logger.debug { "Requesting Ticketdetails..." }
        val now = DateTime()
        var dateTimeBase = datetimeOption?.orderDateTime ?: now
        val ticketDetailsRequest = DefaultTicketingEfaNetworkProvider(efa)
        // A past order date is replaced by now. The ticket id falls back from the selected child
        // to the active child to the product's own efaId.
        val ticketDetailsResult = ticketDetailsRequest.requestTicketDetails(
            tariff = product.tariff ?: "",
            ticketId = product.selectedChild?.efaId ?: product.activeChildProduct.let { if (it != null) it.efaId else product.efaId },
            dateTime = if (dateTimeBase < now) { now } else { dateTimeBase },
            relationId = product.activeChildProduct?.areaNumber,
            priceLevel = priceLevelOption?.actualData?.value,
            originZone = originZoneIds,
            targetZone = destinationZoneIds,
            productID = productNumberOption?.actualData,
            viaZone = intermediateZoneId
        )

        var error: TicketingError? = null
        // The result pairs the detail with an error, and the error is read only when the detail is
        // null.
        val ticketDetail = ticketDetailsResult.first
        if (ticketDetail != null) {
            logger.debug { "Ticketdetails has a response. Setting mainticketdetail..." }
            // The next refresh derives its zones from this new detail.
            product.mainTicketDetail = ticketDetail
            if(product.activeChildProduct != null ) {
                logger.debug { "We already have an active childproduct. Update ticketdetail and price in activechildproduct..." }
                // The copy keeps the active child's price in line with the new gross price.
                product.activeChildProduct = product.activeChildProduct!!.copy(price = Price(ticketDetail.priceBrutto), ticketDetail = ticketDetail)
            }
            if (isDirectPurchase && productNumberOption != null) {
                productNumberOption.actualData = ticketDetail.properties.productId
            }
            // Dates are refreshed only when the option already holds data.
            if (datetimeOption != null && datetimeOption.actualData != null) {
                logger.debug { "Try to update datetime from ticketdetails..." }
                refreshDateTimeFromTicketDetails(datetimeOption, ticketDetail = ticketDetail)
            }
            validUntilOption?.let { refreshValidUntilFromTicketDetails(it, ticketDetail) }
        } else {
            logger.debug { "Ticketdetails error!" }
            error = ticketDetailsResult.second
        }

        return error
    }
}
