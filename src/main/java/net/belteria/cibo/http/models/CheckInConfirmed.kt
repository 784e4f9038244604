/*
 * Pairs a serializable request naming a trip, with a cancellation flag defaulting to false, with
 * an empty response type.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CheckInConfirmed {
    @Serializable
    internal data class Payload(
        @SerialName("TripId") val tripId: String,
        @SerialName("Cancellation") val cancellation: Boolean = false
    )

    /**
     * Has no properties, so no field of the reply is kept.
     */
    @Serializable
    internal class Response
}
