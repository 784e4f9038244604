package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.cibo.CheckOutRequest

/** The result of a check-out: the ticket order the server made and the trip it priced. */
@Serializable
data class CheckOutData(
    val ticketOrderId: Long,
    val trip: CheckOutRequest.Response.Trip?,
) {
    internal companion object {
        /**
         * Takes the order id and priced trip as they are from the response.
         */
        fun fromResponse(response: CheckOutRequest.Response) = CheckOutData(response.ticketOrderId, response.trip)
    }
}

/** A check-out that was decided (by a rule or the user) and not yet answered by the server. */
@Serializable
data class PendingCheckOut(
    val stop: Stop,
    val checkOutType: CheckOutRequest.Payload.CheckOutType,
    val checkOutDate: String,
)

/** Why and where a check-out was forced, kept with the current trip until it is sent. */
@Serializable
data class CheckOutInfo(
    val checkOutType: CheckOutRequest.Payload.CheckOutType,
    val stop: Stop,
    val checkOutDate: String,
)
