/*
 * Describes the body sent to activate tickets and the answer that comes back. The payload wraps
 * one ActivationTicket per ticket, and the answer carries the resulting orders or an error.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError
import net.belteria.ticketing.data.shop.OrderResult

/** Activates tickets (sets their start) that are bought to be activated later. */
class ActivateTicketRequest {
    /**
     * Serialized as {"Tickets": [...]}, with one entry per ticket to activate.
     */
    @Serializable
    data class Payload(
        @SerialName("Tickets") val tickets: List<ActivationTicket>,
    )

    /**
     * Pairs a ticket with its order and its start; To is optional and defaults to null.
     */
    @Serializable
    data class ActivationTicket(
        @SerialName("TicketId") val ticketId: Long,
        @SerialName("OrderId") val orderId: Long,
        @SerialName("From") val from: String,
        @SerialName("To") val to: String? = null,
    )

    /**
     * Orders stays null when the answer has none; activateTickets turns that into an empty list.
     */
    @Serializable
    data class Response(
        @SerialName("Orders") val orders: List<OrderResult>? = null,
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}
