/*
 * Builds a shop Order from a Product by reading its typed product options, its main ticket detail
 * and its active child product, then filling every Order field in one constructor call. The
 * companion picks a generator by tariff name, and subclasses can override generateOrder and the
 * two protected hooks for zone info and purchase ticket detail. generateOrder is the entry point:
 * it calls the private helpers for date and time, the time validity code, the passenger map, the
 * quota ticket and the common options. The helpers hold no state between calls; only the
 * file-level logger is shared.
 */
package net.belteria.ticketing.generators.order

import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.math.max

import net.belteria.common.util.DateTime
import net.belteria.ticketing.AreaChoiceProductOption
import net.belteria.ticketing.DateTimeProductOption
import net.belteria.ticketing.DeliveryTypeProductOption
import net.belteria.ticketing.EavCodeProductOption
import net.belteria.ticketing.EndStopProductOption
import net.belteria.ticketing.ExtraTariffAreasProductOption
import net.belteria.ticketing.Gender
import net.belteria.ticketing.LicensePlateProductOption
import net.belteria.ticketing.OriginStopTariffAuthorityAssignedIdProductOption
import net.belteria.ticketing.OriginZoneIdProductOption
import net.belteria.ticketing.OriginZoneNameProductOption
import net.belteria.ticketing.ParkingPlaceProductOption
import net.belteria.ticketing.PassengerInfoProductOption
import net.belteria.ticketing.PriceLevelCodeProductOption
import net.belteria.ticketing.PriceLevelProductionOption
import net.belteria.ticketing.Product
import net.belteria.ticketing.ProductNumberProductOption
import net.belteria.ticketing.RequiredTicketClassProductOption
import net.belteria.ticketing.RequiredTicketNumberProductOption
import net.belteria.ticketing.RouteAreasProductOption
import net.belteria.ticketing.StartStopProductOption
import net.belteria.ticketing.TargetZoneIdProductOption
import net.belteria.ticketing.TargetZoneNameProductOption
import net.belteria.ticketing.api.JourneyInfo
import net.belteria.ticketing.data.shop.CommonOption
import net.belteria.ticketing.data.shop.Order
import net.belteria.ticketing.data.shop.PurchaseQuotaTicket
import net.belteria.ticketing.data.shop.PurchaseTicketDetail
import net.belteria.ticketing.data.shop.RouteArea
import net.belteria.ticketing.data.shop.SpecialTicketInformation
import net.belteria.ticketing.extension.getProductOption

/**
 * Shared by all generators and used only for debug output, with messages built lazily inside
 * lambdas.
 */
private val logger = KotlinLogging.logger {}

open class OrderGenerator {

    companion object {
        /**
         * Matching ignores case, so "VVO" and "vvo" both give VVOOrderGenerator. A null tariff
         * becomes "" and, like any unknown value, gets the base generator.
         */
        fun getGenerator(tariff: String?): OrderGenerator = when (tariff?.lowercase() ?: "") {
            "vvo" -> VVOOrderGenerator()
            "swt" -> SWTOrderGenerator()
            else -> OrderGenerator()
        }

    }

    /**
     * Missing options become "" or null depending on the field. A present price level option with
     * no active child product or ticket detail throws a NullPointerException from the !! below.
     */
    open fun generateOrder(product: Product): Order {

        val origin = product.getProductOption<StartStopProductOption>()
        val originStopId = origin?.actualData?.id
        var originStopName = origin?.actualData?.name
        // The place name is appended only when it is non-empty, so name "Central" with place
        // "Town" becomes "Central, Town".
        if (origin?.actualData?.placeName?.isNotEmpty() == true)
            originStopName += (", " + origin.actualData?.placeName)

        val target = product.getProductOption<EndStopProductOption>()
        val targetStopId = target?.actualData?.id
        var targetStopName = target?.actualData?.name
        if (target?.actualData?.placeName?.isNotEmpty() == true)
            targetStopName += (", " + target?.actualData?.placeName)

        val requestedDateTime = product.getProductOption<DateTimeProductOption>()
        val priceLevel = product.getProductOption<PriceLevelProductionOption>()
        val priceLevelCode = product.getProductOption<PriceLevelCodeProductOption>()
        val eavCode = product.getProductOption<EavCodeProductOption>()
        val ticketCode = product.getProductOption<ProductNumberProductOption>()
        val areaChoice = product.getProductOption<AreaChoiceProductOption>()
        val originStopAuthorityId = product.getProductOption<OriginStopTariffAuthorityAssignedIdProductOption>()

        val productId = product.mainTicketDetail?.properties?.productId
        // Counts travellers beyond the first: travellersIndividuals 3 gives 2, and a missing value
        // gives 1 - 1 = 0.
        val numberOfPassengers = (product.mainTicketDetail?.properties?.travellersIndividuals?.toInt() ?: 1) - 1

        // Prefers the detail's priceLevelPrintText and falls back to ticketDetail.priceLevel when
        // that text is null or empty. It stays null when there is no price level option.
        val printText = if (priceLevel != null) {
            val ticketDetail = product.activeChildProduct?.ticketDetail!!
            ticketDetail.properties.priceLevelPrintText.let {
                if (it.isNullOrEmpty()) ticketDetail.priceLevel else it
            }
        } else null

        val code = priceLevelCode?.actualData

        logger.debug { "RequestedDataTime: $requestedDateTime" }
        logger.debug { "GenerateOrder Product: $this" }

        val quotaCount: Int
        val remainingQuotaCount: Int
        val quotaProductId: String?
        val purchaseQuotaTicket: PurchaseQuotaTicket?
        if (product.totalCredit <= 1 && product.mainTicketDetail?.properties?.totalUnits?.let { it > 1 } != true) {
            quotaCount = 0
            remainingQuotaCount = 0
            quotaProductId = null
            purchaseQuotaTicket = null
        } else {
            // Units used are numberOfUnits when positive, otherwise the child's useQuota,
            // otherwise 1. For example, numberOfUnits 0 with useQuota null gives 1.
            quotaCount = product.activeChildProduct?.ticketDetail?.properties?.numberOfUnits?.let {
                if (it > 0) it else null
            } ?: product.activeChildProduct?.useQuota ?: 1
            // Prefers totalUnits from the charging ticket detail and falls back to the product's
            // totalCredit.
            remainingQuotaCount = product.activeChildProduct?.quotaPurchaseInfo?.chargingTicketDetails?.properties?.totalUnits
                ?: product.totalCredit
            quotaProductId = product.efaId
            // Built after quotaCount is settled, so the quota ticket's allowedQuota equals the
            // units used by this order.
            purchaseQuotaTicket = generatePurchaseQuotaTicket(product, quotaCount)
        }

        // The first route area supplies the zone fields and the last supplies the target zone
        // fields. In the base version these are the origin and target entries.
        val zoneInfo = generateZoneInfo(product)

        val areas = product.activeChildProduct?.areaNumber
        val ticketId = product.activeChildProduct?.efaId
        val description = product.activeChildProduct?.name ?: product.name
        val taxPercent = product.activeChildProduct?.ticketDetail?.taxPercent
        val tariff = product.tariff?.lowercase()
        val itemAmount = product.activeChildProduct?.price?.total

        val order = Order(
            ticketId = ticketId,
            ticket = description,
            tariff = tariff,
            origin = originStopId ?: "",
            originName = originStopName ?: "",
            destination = targetStopId,
            destinationName = targetStopName,
            areaNumber = areas,
            dateTime = generateDateTime(requestedDateTime),
            dateTimeUntil = product.activeChildProduct?.ticketDetail?.validTo.let {
                // A null or empty validTo becomes "", so a missing end date never reaches the
                // order as null.
                if (it.isNullOrEmpty()) "" else product.activeChildProduct?.ticketDetail?.validTo
            },
            price = itemAmount,
            vatRate = taxPercent,
            allowedQuota = remainingQuotaCount,
            useQuota = quotaCount,
            priceLevel = printText ?: "",
            priceLevelCode = code ?: "",
            ticketClass = product.efaId,
            eavCode = eavCode?.actualData ?: "",
            productNumber = ticketCode?.let { it.actualData ?: productId },
            timeValidity = generateTimeValidity(product.activeChildProduct?.ticketDetail?.timeValidity),
            purchaseUser = generateUserMap(product),
            purchaseTicketDetail = generatePurchaseTicketDetail(product),
            zone = zoneInfo.routeAreas.firstOrNull()?.id,
            zoneName = zoneInfo.routeAreas.firstOrNull()?.name,
            targetZone = zoneInfo.routeAreas.lastOrNull()?.id,
            targetZoneName = zoneInfo.routeAreas.lastOrNull()?.name,
            areaChoice = areaChoice?.actualData ?: "",
            extraPersonNum = numberOfPassengers,
            originStopTariffAuthorityAssignedId = originStopAuthorityId?.actualData,
            basicTicketId = quotaProductId,
            purchaseQuotaTicket = purchaseQuotaTicket,
            activation = product.activeChildProduct?.ticketDetail?.properties?.validityForActivation == null,
            commonOptions = generateCommonOptions(product),
            journeys = generateJourneyInfo(product)
        )

        logger.debug { "Created Order: $order" }

        return order
    }

    /**
     * Only the delivery type option produces an entry, keyed "TicketType". Without it the list is
     * empty, not null.
     */
    private fun generateCommonOptions(product: Product): MutableList<CommonOption> {
        val list = mutableListOf<CommonOption>()

        val deliveryTypeOption =
            product.getProductOption<DeliveryTypeProductOption>()?.actualData

        if (deliveryTypeOption != null) {
            list.add(CommonOption("TicketType", deliveryTypeOption.ticketType.toString()))
        }

        return list
    }

    /**
     * Passes the main ticket detail's journeys through unchanged, or null when there is no main
     * ticket detail.
     */
    private fun generateJourneyInfo(product: Product): List<JourneyInfo>? {
        return product.mainTicketDetail?.journeys
    }

    /**
     * Reached only from the quota branch. It throws if the active child product or its ticket
     * detail is null. A negative or missing remainingQuota is clamped to 0, so -2 becomes 0.
     */
    private fun generatePurchaseQuotaTicket(product: Product, useQuota: Int): PurchaseQuotaTicket {

        val efaId = product.activeChildProduct!!.efaId
        val price = product.activeChildProduct?.ticketDetail!!.priceBrutto
        val priceNetto = product.activeChildProduct?.ticketDetail!!.priceNetto
        val remainingQuota = max(product.activeChildProduct?.quotaPurchaseInfo?.remainingQuota ?: 0, 0)

        return PurchaseQuotaTicket(
            ticketId = efaId,
            grossPrice = price,
            netPrice = priceNetto,
            allowedQuota = useQuota,
            ticketNum = remainingQuota
        )
    }

    /**
     * FIXED_NOW always gives the current time, and a missing actualData gives "". For FIXED_TIME
     * or MONTH_YEAR, a request 20 minutes old becomes now, while one 10 minutes old or in the
     * future uses orderDateTime, or now if that is null.
     */
    private fun generateDateTime(requestedDateTime: DateTimeProductOption?): String {
        return if (requestedDateTime?.type == DateTimeProductOption.Type.FIXED_NOW) {
            DateTime().toString()
        } else {
            if (requestedDateTime?.actualData == null) return ""

            // A fixed time lying more than 15 minutes in the past is replaced by the current time
            if ((requestedDateTime.type == DateTimeProductOption.Type.FIXED_TIME || requestedDateTime.type == DateTimeProductOption.Type.MONTH_YEAR) &&
                DateTime() > requestedDateTime.actualData!! &&
                DateTime().secondsSince1970 - requestedDateTime.actualData!!.secondsSince1970 > 15 * 60
            ) DateTime().toString() else requestedDateTime.orderDateTime?.toString()
                ?: DateTime().toString()
        }
    }

    /**
     * Maps the validity name to a numeric code from 1 to 8, so "WEEK" gives 4. Null or any
     * unlisted name gives 0.
     */
    private fun generateTimeValidity(
        timeValidity: String?
    ): Int {
        return when (timeValidity) {
            "SINGLE" -> 1
            "MULTIPLE" -> 2
            "DAY" -> 3
            "WEEK" -> 4
            "MONTH" -> 5
            "HALFYEAR" -> 6
            "YEAR" -> 7
            "OTHER_VALIDITYTIME" -> 8
            else -> 0
        }
    }

    /**
     * Returns null when there is nothing to send: no special ticket information, no tariff areas
     * and no route areas. An empty option list leaves the matching property at its default.
     */
    protected open fun generatePurchaseTicketDetail(product: Product): PurchaseTicketDetail? {
        val parkingPlaceOption =
            product.getProductOption<ParkingPlaceProductOption>()
        val licensePlateOption =
            product.getProductOption<LicensePlateProductOption>()
        val requiredTicketClassOption =
            product.getProductOption<RequiredTicketClassProductOption>()
        val requiredTicketNumberOption =
            product.getProductOption<RequiredTicketNumberProductOption>()

        // municipality is not passed here, so it keeps its null default.
        val specialTicketInformation = generateSpecialTicketInformation(
            parkingPlace = parkingPlaceOption?.actualData,
            licensePlate = licensePlateOption?.actualData,
            requiredTicketClass = requiredTicketClassOption?.actualData?.value,
            requiredTicketNumber = requiredTicketNumberOption?.actualData
        )

        val purchaseTicketDetail = PurchaseTicketDetail(specialTicketInformation = specialTicketInformation)

        val extraAreasOption = product.getProductOption<ExtraTariffAreasProductOption>()
        extraAreasOption?.actualData?.let {
            if (it.isNotEmpty()) purchaseTicketDetail.tariffAreas = it
        }

        val routeAreasOption = product.getProductOption<RouteAreasProductOption>()
        routeAreasOption?.actualData?.let {
            // The inner it shadows the outer list and stands for each option entry, which is
            // copied into a RouteArea by id and name.
            if (it.isNotEmpty()) purchaseTicketDetail.routeAreas =
                it.map { RouteArea(it.id, it.name) }
        }
        return if (purchaseTicketDetail.routeAreas.isEmpty() &&
            purchaseTicketDetail.tariffAreas.isEmpty() &&
            purchaseTicketDetail.specialTicketInformation == null
        )
            null else purchaseTicketDetail
    }

    /**
     * Returns null without passenger data. Missing names become "", Dob is added only when
     * birthDate exists, and gender maps to m, f or x, with "" for anything else.
     */
    private fun generateUserMap(product: Product): Map<String, String>? {
        val passengerInfoOption = product.getProductOption<PassengerInfoProductOption>()
        val passenger = passengerInfoOption?.actualData ?: return null
        val map = HashMap<String, String>()
        map["LastName"] = passenger.lastName ?: ""
        map["FirstName"] = passenger.firstName ?: ""
        passenger.birthDate?.let { map["Dob"] = it.toString() }
        map["Gender"] = when (passenger.gender) {
            Gender.MALE -> "m"
            Gender.FEMALE -> "f"
            Gender.DIVERSE -> "x"
            else -> ""
        }
        return map
    }

    private fun generateSpecialTicketInformation(
        parkingPlace: String? = null,
        licensePlate: String? = null,
        requiredTicketClass: String? = null,
        requiredTicketNumber: String? = null,
        municipality: String? = null
    ): SpecialTicketInformation? {
        // Returns null only when all five values are null. An empty string counts as present and
        // yields an object.
        return if (parkingPlace == null &&
            licensePlate == null &&
            requiredTicketClass == null &&
            requiredTicketNumber == null &&
            municipality == null
        )
            null else
            SpecialTicketInformation(
                parkingPlace,
                licensePlate,
                requiredTicketClass,
                requiredTicketNumber,
                municipality
            )
    }

    /**
     * The base version always returns exactly two areas, origin then target, and uses "" for any
     * missing id or name. Zone fields from it are therefore empty strings rather than null.
     */
    protected open fun generateZoneInfo(product: Product): OrderZoneInfo {
        val originZoneIdOption = product.getProductOption<OriginZoneIdProductOption>()
        val originZoneNameOption = product.getProductOption<OriginZoneNameProductOption>()

        val targetZoneIdOption = product.getProductOption<TargetZoneIdProductOption>()
        val targetZoneNameOption =
            product.getProductOption<TargetZoneNameProductOption>()

        return OrderZoneInfo(
            listOf(
                RouteArea(
                    originZoneIdOption?.actualData ?: "",
                    originZoneNameOption?.actualData ?: ""
                ),
                RouteArea(
                    targetZoneIdOption?.actualData ?: "",
                    targetZoneNameOption?.actualData ?: ""
                )
            )
        )
    }
}
