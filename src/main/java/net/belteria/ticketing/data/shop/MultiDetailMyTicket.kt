/*
 * Holds one ticket record that groups a list of purchased tickets and an eavCode on top of the
 * common ticket fields it overrides from MyTicket. Every constructor parameter has a default, so
 * JSON missing any key still decodes to a usable object. toJson and fromJson move the record to
 * and from a JSON string through the shared jsonTicketingParserEncodingDefaults instance.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.api.JourneyInfo
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/**
 * The two activation timestamps are written and read through ISO8601DateTimeSerializer, while
 * every other field uses the plugin's built-in handling.
 */
@Serializable
data class MultiDetailMyTicket (
    val purchasedMyTickets: List<PurchasedMyTicket> = emptyList(),
    val eavCode: String = "",
    override val ticketName: String = "",
    override val ticketId: String = "",
    override val orderTicketId: String = "",
    override val orderId: String = "",
    override val bookingDate: String = "",
    override val validFrom: String = "",
    override val validTo: String = "",
    override val priceLevel: String = "",
    override val ticketClass: String = "",
    override var price: Double = 0.0,
    override val currency: String = "EUR",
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
    @Serializable(with = ISO8601DateTimeSerializer::class) override val activationFrom: DateTime? = null,
    @Serializable(with = ISO8601DateTimeSerializer::class) override val activationUntil: DateTime? = null,
    override val validityShort: String? = null,
    override val validityLong: String? = null,
    override val journey: List<JourneyInfo>? = null
) :
    MyTicket() {

    // Encodes with the same Json instance that fromJson decodes with, so the output can be parsed
    // back by fromJson.
    override fun toJson(): String {
        return jsonTicketingParserEncodingDefaults.encodeToString(
            MultiDetailMyTicket.serializer(),
            this
        )
    }

    companion object {

        /**
         * Returns null instead of throwing, so callers must handle a failed parse.
         */
        fun fromJson(str: String): MultiDetailMyTicket? {
            return try {
                jsonTicketingParserEncodingDefaults.decodeFromString(
                    MultiDetailMyTicket.serializer(),
                    str
                )
            } catch (_: Throwable) {
                // Any Throwable, such as malformed JSON or a wrong value type, ends up here.
                null
            }
        }

    }
}
