package net.belteria.ticketing.data.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The check-in and check-out times of a CiBo order. */
@Serializable
data class OrderResultTracking(
    @SerialName("Departure") val departure: String? = null,
    @SerialName("Arrival") val arrival: String? = null,
)
