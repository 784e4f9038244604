package net.belteria.ticketing.http.model.efa

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketDetail

/** EFA answer: the details of one ticket. */
class TicketDetailsRequest {
    /**
     * A missing ticketDetail key decodes to null, so the caller must check it.
     */
    @Serializable
    data class Response(
        val ticketDetail: TicketDetail? = null,
    )
}
