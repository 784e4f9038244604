/*
 * Serializable request body with a ticket ID, and its response.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object TicketDetails {
    @Serializable
    data class Payload(
        @SerialName("ID")
        val ticketId: Long,
    )

    /**
     * A missing Ticket key decodes as null.
     */
    @Serializable
    data class Response(
        @SerialName("Ticket")
        val ticket: Ticket? = null,
    )
}
