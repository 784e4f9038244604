/*
 * A serializable ticket record that adds purchase details (origin and destination, zones, holder
 * data, tariff and route areas, order tracking) to the fields it overrides from MyTicket. It is
 * written to JSON and read back from JSON through the shared jsonTicketingParser, so both
 * directions use the same format settings. getValidityState reads the validFrom and validTo
 * strings on each call and sorts the ticket into future, active or historic.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.ISO8601Formatter
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.api.JourneyInfo
import net.belteria.ticketing.api.TicketOnDepartureDetail
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.jsonTicketingParser

/**
 * Every constructor parameter has a default, so kotlinx.serialization can decode JSON that omits
 * any field. The DateTime fields are read and written with ISO8601DateTimeSerializer.
 */
@Serializable
data class PurchasedMyTicket(
    var origin: String = "",
    var originName: String = "",
    var destination: String? = null,
    var destinationName: String? = null,
    var areaNumber: String = "",
    var areaName: String = "",
    var zoneName: String = "",
    var zoneId: String = "",
    var targetZoneName: String = "",
    var targetZoneId: String = "",
    var ticketHolderFullName: String = "",
    var ticketHolderDateOfBirth: String = "",
    var ticketHolderGender: String = "",
    var vatRate: Double = 0.0,
    val tariffAreas: List<String> = listOf(),
    val routeAreas: List<RelationArea> = listOf(),
    val eavCode: String = "",
    val eavProductCode: String = "",
    val ciBoId: Long = -1,
    val tracking: OrderResultTracking? = null,
    val usedQuota: Int = -1,
    val orderNumber: String? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val redeemedOn: DateTime? = null,
    val validityModel: ValidityModel? = null,
    val ticketOnDeparture: TicketOnDepartureDetail? = null,
    val barcodeNameType: Int = 0,

    // Mirrored from MyTicket
    override val ticketName: String = "",
    override val ticketId: String = "",
    override val orderTicketId: String = "",
    override val orderId: String = "",
    override val bookingDate: String = "",
    override val validFrom: String = "",
    override val validTo: String = "",
    override val priceLevel: String = "",
    override val ticketClass: String = "",
    override val currency: String = "EUR",
    override var price: Double = 0.0,
    override var barcode: String = "",
    override val productType: String = "",
    override val orderTicketDetailId: String = "",
    override val tariff: String = "",
    override val productNumber: String = "",
    override val canceled: Boolean = false,
    override val refunded: Boolean = false,
    override val ticketType: String = "",
    override val aboSubType: Int = 0,
    override val authorizationNumber: String = "",
    override var description: String = "",
    override var rawDescriptionMap: Map<String, String>? = null,
    override val orderStatus: Int = -1,
    override val paymentMethod: Int = -1,
    override var termsAndConditions: List<TermsAndConditions>? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    override val activationFrom: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    override val activationUntil: DateTime? = null,
    override val validityShort: String? = null,
    override val validityLong: String? = null,
    override val journey: List<JourneyInfo>? = null

) : MyTicket() {
    // Uses the generated serializer of this class, so the output is the same shape that fromJson
    // decodes.
    override fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

    companion object {
        /**
         * Tries to parse a [PurchasedMyTicket] from [str] or returns null.
         */
        fun fromJson(str: String): PurchasedMyTicket? {
            // Catching Throwable turns any failure, such as malformed JSON or a field of the wrong
            // type, into null. Callers must handle null rather than an exception.
            try {
                return jsonTicketingParser.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                return null
            }
        }
    }

    // Precondition: validFrom and validTo must both parse as ISO 8601, or the !! assertions below
    // throw.
    fun getValidityState(): MyTicketValidityState {
        val now = DateTime()
        val validFromDateTime = ISO8601Formatter.parse(validFrom)!!
        val validToDateTime = ISO8601Formatter.parse(validTo)!!

        // A start after now wins first, whatever validTo holds.
        if (validFromDateTime > now) {
            return MyTicketValidityState.FUTURE
        }

        // Both comparisons are strict. For example, validFrom yesterday and validTo tomorrow gives
        // ACTIVE.
        if (validFromDateTime < now && validToDateTime > now) {
            return MyTicketValidityState.ACTIVE
        }

        // Reached when validTo is at or before now. For example, validFrom two days ago and
        // validTo yesterday gives HISTORIC.
        return MyTicketValidityState.HISTORIC
    }
}
