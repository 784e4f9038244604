/*
 * Represents one shop order as JSON text with PascalCase keys and converts it both ways through
 * the shared jsonTicketingParser. Most fields have defaults, so JSON without those keys still
 * decodes. Only id, bookingDate and tickets have no default.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

@Serializable
data class OrderResult(
    @SerialName("Id") val id: Long,
    @SerialName("Price") val price: Double? = 0.0,
    @SerialName("Currency") val currency: String = "EUR",
    @SerialName("Refund") val refund: Double? = 0.0,
    @SerialName("VatRate") val vatRate: Double? = 0.0,
    @SerialName("BookingDate") val bookingDate: String,
    @SerialName("Product") val productType: String? = "",
    @SerialName("CiBoId") val ciBoId: Long? = -1,
    @SerialName("Tracking")
    val tracking: OrderResultTracking? = null,
    @SerialName("OrderStatus")
    val orderStatus: OrderStatus = OrderStatus.Unknown,
    @SerialName("PaymentMethod")
    val paymentMethod: PaymentMethod = PaymentMethod.Unspecified,
    @SerialName("OrderNumber")
    val orderNumber: String? = null,
    @SerialName("Tickets") val tickets: List<OrderResultTicket>
) {
    fun toJson(): String = jsonTicketingParser.encodeToString(serializer(), this)

    companion object {
        // Returns null if the string cannot be parsed
        fun fromJson(str: String): OrderResult? {
            // runCatching also catches the exception thrown when id, bookingDate or Tickets is
            // missing, so such input yields null like malformed text does.
            return kotlin.runCatching {
                jsonTicketingParser.decodeFromString(serializer(), str)
            }.getOrNull()
        }
    }

}
