/*
 * Holds a credit-style ticket that tracks an allowed and used quota and the tickets bought against
 * it, alongside the common ticket fields it overrides from MyTicket. JSON goes both ways through
 * the shared jsonTicketingParserEncodingDefaults parser, so decoding in fromJson and encoding in
 * toJson use the same configuration.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.api.JourneyInfo
import net.belteria.ticketing.jsonTicketingParserEncodingDefaults

/**
 * Every constructor parameter has a default, so JSON lacking a field still decodes; the quotas,
 * orderStatus and paymentMethod default to -1 and currency to "EUR".
 */
@Serializable
data class CreditMyTicket(
    val allowedQuota: Int = -1,
    val usedQuota: Int = -1,
    var purchasedMyTickets: List<PurchasedMyTicket> = listOf(),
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
         * runCatching turns any exception from decoding, such as malformed JSON, into a null
         * result, so callers must handle null instead of catching.
         */
        fun fromJson(str: String) = runCatching {
            jsonTicketingParserEncodingDefaults.decodeFromString<CreditMyTicket>(
                str
            )
        }.getOrNull()
    }

    // Uses this class's generated serializer, so the quota, purchasedMyTickets and eavCode fields
    // appear in the output alongside the inherited ones.
    override fun toJson(): String {
        return jsonTicketingParserEncodingDefaults.encodeToString(serializer(), this)
    }
}
