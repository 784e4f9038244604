package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.jsonTicketingParser

/** What the payment page hands back after an order was paid, to be passed on to the shop. */
@Serializable
data class CreateOrderResultPayload(
    @SerialName("OrderId") val orderId: String,
    @SerialName("PaymentResult") val paymentResult: String? = null,
) {
    companion object {
        /**
         * Gives null instead of throwing when the text is not valid JSON or lacks OrderId.
         */
        fun fromJson(str: String): CreateOrderResultPayload? =
            runCatching { jsonTicketingParser.decodeFromString(serializer(), str) }.getOrNull()
    }
}
