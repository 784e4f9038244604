/*
 * Holds one ticket record that fills in MyTicket's fields and adds its own area, external id, user
 * and zone data. It converts to and from JSON through the shared
 * jsonTicketingParserEncodingDefaults instance. Every constructor parameter has a default, so a
 * JSON object that lacks a field still decodes and that field takes its default.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.api.JourneyInfo
import net.belteria.ticketing.data.RelationArea
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/**
 * The plugin-generated serializer() used below comes from this annotation. When absent from the
 * JSON, currency falls back to "EUR", price to 0.0, and orderStatus and paymentMethod to -1.
 * price, barcode, description, rawDescriptionMap and termsAndConditions are var, so they can be
 * changed after decoding.
 */
@Serializable
data class ExternalMyTicket(
    val created: String = "",
    val areaNumber: String = "",
    val externalTicketId: String = "",
    val userId: String = "",
    val zones: List<RelationArea>? = null,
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

    companion object {
        /**
         * Any Throwable raised while decoding, such as malformed JSON or a wrong value type, gives
         * null rather than an exception, so callers must handle null.
         */
        fun fromJson(str: String): ExternalMyTicket? {
            return try {
                jsonTicketingParserEncodingDefaults.decodeFromString(serializer(), str)
            } catch (e: Throwable) {
                null
            }
        }
    }

    override fun toJson(): String {
        // Encodes with the same Json instance that fromJson decodes with.
        return jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)
    }
}
