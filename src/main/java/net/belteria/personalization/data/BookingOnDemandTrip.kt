/*
 * An on-demand trip with origin, destination and departure as text; id may be absent.
 */
package net.belteria.personalization.data

import kotlinx.serialization.Serializable

@Serializable
data class BookingOnDemandTrip(
    val id: String? = null,
    val origin: String,
    val destination: String,
    val departure: String
)
