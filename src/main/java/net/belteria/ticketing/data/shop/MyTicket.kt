/*
 * Declares the sealed contract of a held ticket: identifiers, booking and validity strings, price
 * and barcode, status flags and optional activation times and journeys. Most members are
 * read-only, but price, barcode, description, rawDescriptionMap and termsAndConditions are var, so
 * code holding a ticket can rewrite them after decoding. Each subclass supplies its own toJson.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.ticketing.TermsAndConditions
import net.belteria.ticketing.api.JourneyInfo

/** A ticket the user holds: purchased, a credit (multi-use) ticket, several details, or external. */
@Serializable
sealed class MyTicket {
    abstract val ticketName: String
    abstract val ticketId: String
    abstract val orderTicketId: String
    abstract val orderId: String
    abstract val bookingDate: String
    abstract val validFrom: String
    abstract val validTo: String
    abstract val priceLevel: String
    abstract val ticketClass: String
    abstract val currency: String
    abstract var price: Double
    abstract var barcode: String
    abstract val productType: String
    abstract val orderTicketDetailId: String
    abstract val tariff: String
    abstract val productNumber: String
    abstract val canceled: Boolean
    abstract val refunded: Boolean
    abstract val ticketType: String
    /**
     * Kept as a raw Int rather than the AboSubType enum, so callers convert it themselves.
     */
    abstract val aboSubType: Int
    abstract val authorizationNumber: String
    abstract var description: String
    abstract var rawDescriptionMap: Map<String, String>?
    abstract val orderStatus: Int
    abstract val paymentMethod: Int
    abstract var termsAndConditions: List<TermsAndConditions>?
    abstract val activationFrom: DateTime?
    abstract val activationUntil: DateTime?
    abstract val validityShort: String?
    abstract val validityLong: String?
    abstract val journey: List<JourneyInfo>?

    abstract fun toJson(): String
}
