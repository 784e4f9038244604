/*
 * Describes a ticket booked for a departure as a JSON object; its three keys have no defaults, so
 * each must be present.
 */
package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TicketOnDeparture(
    @SerialName("Reference")
    val reference: String,
    @SerialName("JourneysBooked")
    val journeysBooked: Int,
    @SerialName("CardRequired")
    val cardRequired: Boolean,
)
