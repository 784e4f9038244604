/*
 * Pairs a serializable request carrying a numeric ticket ID with a response that wraps the ticket
 * details.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CiBoTicketDetails {
    @Serializable
    internal data class Payload(
        @SerialName("ID") val id: Long
    )

    /**
     * The nested type is fully qualified because this enclosing object has the same simple name,
     * CiBoTicketDetails.
     */
    @Serializable
    internal data class Response(
        @SerialName("Ticket") val ticketDetails: net.belteria.cibo.CiBoTicketDetails
    )
}
