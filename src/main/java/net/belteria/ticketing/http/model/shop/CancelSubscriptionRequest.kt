/*
 * Models the body and the answer of the call that cancelSubscription makes.
 */
package net.belteria.ticketing.http.model.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.ticketing.http.IResponse
import net.belteria.ticketing.http.model.ResponseError

/** Cancels the subscription a ticket belongs to. */
class CancelSubscriptionRequest {
    /**
     * The ticket id is sent as a string, not a number.
     */
    @Serializable
    data class Payload(
        @SerialName("TicketId") val ticketId: String,
    )

    /**
     * Success decodes to false when the key is missing, so an answer without it reads as false.
     */
    @Serializable
    data class Response(
        @SerialName("Success") val success: Boolean = false,
        @SerialName("Error") override val error: ResponseError? = null,
    ) : IResponse
}
