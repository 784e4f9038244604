package net.belteria.ticketing.http.model.efa

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketDetail

/** EFA answer: the tickets of a ticket product. */
class TicketProductRequest {
    /**
     * A missing ticketDetails key decodes to null, not to an empty list.
     */
    @Serializable
    data class Response(
        val ticketDetails: List<TicketDetail>? = null,
    )
}
