package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.api.TicketOnDepartureDetail

/** One detail (one ride, one passenger) of an ordered ticket, with its barcode data. */
@Serializable
data class OrderResultTicketDetail(
    @SerialName("Id") val id: Long,
    @SerialName("TicketName") val ticketName: String? = null,
    @SerialName("QrCode") var qrCode: String? = null,
    @SerialName("Price") val price: Double? = null,
    @SerialName("PriceLevel") val priceLevel: String? = null,
    @SerialName("ProductNumber") val productNumber: String? = null,
    @SerialName("ValidFrom") val validFrom: String? = null,
    @SerialName("ValidTo") val validTo: String? = null,
    @SerialName("Origin") val origin: String? = null,
    @SerialName("OriginName") val originName: String? = null,
    @SerialName("Destination") val destination: String? = null,
    @SerialName("DestinationName") val destinationName: String? = null,
    @SerialName("AreaNumber") val areaNumber: String? = null,
    @SerialName("AreaName") val areaName: String? = null,
    @SerialName("ZoneName") val zoneName: String? = null,
    @SerialName("ZoneId") val zoneId: String? = null,
    @SerialName("TargetZoneName") val targetZoneName: String? = null,
    @SerialName("TargetZoneId") val targetZoneId: String? = null,
    @SerialName("Holder") val holder: String? = null,
    @SerialName("DateOfBirth") val dateOfBirth: String? = null,
    @SerialName("Gender") val gender: String? = null,
    @SerialName("TariffAreas") val tariffAreas: List<String>? = null,
    @SerialName("RouteAreas") val routeAreas: List<RouteArea>? = null,
    @SerialName("UsedQuota") val usedQuota: Int? = null,
    @SerialName("RedeemedOn") val redeemedOn: String? = null,
    @SerialName("AuthorizationNumber") val authorizationNumber: String? = null,
    @SerialName("TicketOnDeparture") val ticketOnDeparture: TicketOnDeparture? = null,
    @SerialName("BarcodeNameType") val barcodeNameType: Int? = null,
    @SerialName("ValidityShort") val validityShort: String? = null,
    @SerialName("ValidityLong") val validityLong: String? = null,
    @SerialName("ActivatedAt") val activatedAt: String? = null,
)

/** The app's form of a ticket on departure. */
fun TicketOnDeparture.convert(): TicketOnDepartureDetail =
    TicketOnDepartureDetail(reference, journeysBooked, cardRequired)
