/*
 * Describes one ticket order as exchanged in JSON, with each property tied by SerialName to a
 * PascalCase key. Nearly every property has a default, so kotlinx.serialization fills in that
 * default when a key is missing. Nested values such as PurchaseTicketDetail, PurchaseQuotaTicket,
 * JourneyInfo and CommonOption items are decoded by their own serializers. The two Required
 * properties, TimeValidity and Activation, must be present in the input, or decoding fails even
 * though they have defaults.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.api.JourneyInfo

/**
 * The defaults differ from field to field, and that shows after decoding: JSON without "Origin"
 * gives origin "", while JSON without "Destination" gives destination null. ExtraPersonNum,
 * Activation and CommonOptions are not nullable, so an explicit JSON null for any of them makes
 * decoding fail with a default Json configuration.
 */
@Serializable
data class Order(
    @SerialName("TicketId") val ticketId: String? = "",
    @SerialName("Ticket") val ticket: String? = "",
    @SerialName("Tariff") val tariff: String? = "",
    @SerialName("Origin") val origin: String? = "",
    @SerialName("OriginName") val originName: String? = "",
    @SerialName("Destination") val destination: String? = null,
    @SerialName("DestinationName") val destinationName: String? = null,
    @SerialName("AreaNumber") val areaNumber: String? = "",
    @SerialName("DateTime") val dateTime: String? = "",
    @SerialName("DateTimeUntil") val dateTimeUntil: String? = "",
    @SerialName("Price") val price: Double? = 0.0,
    @SerialName("VatRate") val vatRate: Double? = 0.0,
    @SerialName("AllowedQuota") val allowedQuota: Int? = 0,
    @SerialName("UseQuota") val useQuota: Int? = 0,
    @SerialName("CustomerContractualPartner") val customerContractualPartner: String? = "",
    @SerialName("PriceLevel") val priceLevel: String? ="",
    @SerialName("PriceLevelCode") val priceLevelCode: String? = "",
    @SerialName("TicketClass") val ticketClass: String? ="",
    @SerialName("EavCode") val eavCode: String? = "",
    @Required @SerialName("TimeValidity") val timeValidity: Int? = 0,

    @SerialName("PurchaseUser") val purchaseUser:  Map<String, String>? = mapOf(),

    @SerialName("ProductNumber") val productNumber: String? = "",
    @SerialName("PurchaseTicketDetail") val purchaseTicketDetail: PurchaseTicketDetail? = null,
    @SerialName("ZoneName") val zoneName: String? = "",
    @SerialName("Zone") val zone: String? = "",
    @SerialName("TargetZoneName") val targetZoneName: String? = "",
    @SerialName("TargetZone") val targetZone: String? = "",
    @SerialName("AreaChoice") val areaChoice: String? = "",
    @SerialName("ExtraPersonNum") val extraPersonNum: Int = 0,

    //TODO: Find better solution
    @SerialName("OriginStopTariffAuthorityAssignedId") val originStopTariffAuthorityAssignedId : String? = null,

    //TODO maybe find better solution
    @SerialName("BasicTicketId") val basicTicketId: String? = null,

    @SerialName("PurchaseQuotaTicket") val purchaseQuotaTicket: PurchaseQuotaTicket? = null,
    @Required @SerialName("Activation") val activation: Boolean = true,
    @SerialName("Journey") val journeys: List<JourneyInfo>? = null,

    @SerialName("CommonOptions") val commonOptions: List<CommonOption> = listOf()
)
