package net.belteria.ticketing.http.model.efa

import kotlinx.serialization.Serializable
import net.belteria.ticketing.data.TicketDetail

/** EFA answer: the tickets of the reachable tariff areas. */
class TariffAreaRequest {
    /**
     * A missing ticketDetails key decodes to null, not to an empty list.
     */
    @Serializable
    data class Response(
        val ticketDetails: List<TicketDetail>? = null,
    )
}
