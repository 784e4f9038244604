/*
 * Describes one journey for JSON exchange, mapping each Kotlin property to a capitalized wire key.
 */
package net.belteria.ticketing.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both station names default to null, so input may omit them; the passenger list uses the singular
 * key "Passenger".
 */
@Serializable
public data class JourneyInfo (
    @SerialName("TravelDate")val travelDate: String,
    @SerialName("Origin") val origin : String,
    @SerialName("OriginName") val originName: String? = null,
    @SerialName("Destination") val destination: String,
    @SerialName("DestinationName") val destinationName: String? = null,
    @SerialName("TicketType") val ticketType : String,
    @SerialName("Route") val route : String,
    @SerialName("Passenger") val passengers: List<JourneyPassenger>,
)
