/*
 * Holds a serializable JSON payload with an order id, payer and ticket-owner data, and a list of
 * common options, keyed by capitalized field names.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.shop.CommonOption

class ConfirmGuestOrderRequest {

    @Serializable
    data class Payload(
        @SerialName("Id") val id: String,
        @SerialName("PayerData") val payerData: Payer,
        @SerialName("TicketOwner") val ticketOwner: Payer,
        @SerialName("CommonOptions") val commonOptions: List<CommonOption> = emptyList()
    )
}
